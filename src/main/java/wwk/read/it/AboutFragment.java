/*
 * Builds the about screen: a navigation bar with a title and a back button, and a list whose
 * header shows an image, the app version and the site line. When the application records a newer
 * version, the header pulses and a tap opens an update address chosen from several sources. The
 * one list row opens an email chooser. Skin colors are applied at creation and again on each
 * skin-change notice that the base class routes to onSkinChanged. onStart may also show an ad
 * spot, depending on a server setting.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import wwk.common.util.SysUtil;
import wwk.common.widget.NavigationBar;
import wwk.read.it.ad.AdController;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class AboutFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener
{
	private NavigationBar navigationBar;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private String[] stringArray;
	private TextView headView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) 
	{
		// The base inflate also shows or hides the status strip by API level.
		View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);
		
		final Activity activity = getActivity();
		final TheApplication theApp = (TheApplication) activity.getApplication();
        
		navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
		navigationBar.setTitle(getString(R.string.about));
		navigationBar.setBackButton(R.layout.common_nav_back_button, activity);
		
		listView = (ListView) view.findViewById(android.R.id.list);

		headView = new TextView(activity);
		headView.setPadding(0, 5, 0, 0);
		headView.setGravity(Gravity.CENTER_HORIZONTAL);
		headView.setTextColor(Color.BLACK);
		headView.setTextSize(15);
		Drawable drawable = getResources().getDrawable(R.drawable.qrcode);
		int w = SysUtil.getDisplayMetrics(activity).widthPixels / 2;
		// setCompoundDrawables needs explicit bounds; here the image is a square half the screen
		// wide, e.g. 540x540 on a 1080-pixel display.
		drawable.setBounds(0, 0, w, w);
		headView.setCompoundDrawables(null, drawable, null, null);
		// The header takes list position 0, so adapter rows start at position 1.
		listView.addHeaderView(headView);
		
		
		String versionName = SysUtil.getVersionName(activity);
		String info = getString(R.string.app_name) + " v" + versionName;
		// A positive value means a newer version is known, which adds a second line with that
		// version.
		if (theApp.unupdatedNewestSoftVersion > 0)
		{
			float newestSoftVersion = theApp.unupdatedNewestSoftVersion;
			info += "\n" + getString(R.string.latestVersion) + " v" + newestSoftVersion;
		
			// Alpha runs between 0.5 and 1 over 500 ms, reversing forever, so the header pulses.
			Animation anim = new AlphaAnimation(0.5f, 1f);
			anim.setDuration(500);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			headView.setAnimation(anim);
			anim.start();
			
			headView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The address is tried in order: the format string with the channel value
					// filled in, unless the channel is "0" or there is no format; then
					// softUpdateUrl; then a fixed address.
					String channel = SysUtil.getApplicationMetaData(activity, "BaiduMobAd_CHANNEL");
					String url = theApp.softUpdateUrlFormat;
					if (channel.equals("0") || url == null) 
					{
						url = null;
					}
					else
					{
						url = String.format(url, channel);
					}
					if (url == null || url.length() == 0)
					{
						url = theApp.softUpdateUrl;
					}
					if (url == null || url.length() == 0)
					{
						url = "http://www.app-site.example/file/progread.apk";
					}
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}

		info += "\nwww.app-site.example";
		headView.setText(info);
		
		listView.setOnItemClickListener(this);
		
		// A one-slot array only gives the adapter a backing store; getView and getCount below
		// supply the single row and its text.
		stringArray = new String[1];
		adapter = new ArrayAdapter<String>(activity, 
				android.R.layout.simple_list_item_1, stringArray)
		{
			@Override  
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
					convertView = LayoutInflater.from(getContext()).inflate(
							android.R.layout.simple_list_item_1, null);

				String s = null;
				
				if (position == 0)
					s = getContext().getString(R.string.contactUs);

				TextView tv = (TextView) convertView;
				// The color is read on every getView, so notifyDataSetChanged in onSkinChanged
				// recolors the row.
				tv.setTextColor(SkinManager.getColor("textColor"));
				tv.setText(s);
				tv.setTextSize(18);
	
				return convertView;
			}
			@Override  
			public int getCount()
			{
				return 1;
			}
			@Override  
			public String getItem(int position)
			{
				// Returns the position as text, not the array content.
				return "" + position;  
			}
			@Override  
			public long getItemId(int position)
			{
				return position;  
			}
		};
		listView.setAdapter(adapter);
		
		setSkinColor();
		return view;
	}
	
	@Override
	protected void setSkinColor() 
	{	
		super.setSkinColor();
		
		int bgColor = SkinManager.getColor("bgColor");
		int textColor = SkinManager.getColor("textColor");
		int navBgColor = SkinManager.getColor("navBgColor");
		int dividerColor = SkinManager.getColor("dividerColor");
		navigationBar.setBackgroundColor(navBgColor);
		listView.setBackgroundColor(bgColor);
        ColorDrawable divider = new ColorDrawable(dividerColor);
        listView.setDivider(divider);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(1);
        headView.setTextColor(textColor);
	}
	@Override
	protected void onSkinChanged() 
	{
		setSkinColor();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		Activity activity = getActivity();
		TheApplication theApp = (TheApplication) activity.getApplication();
	
		// Checked on every start, so the ad spot can appear each time the screen comes back into
		// view.
		if (theApp.appData.serverSetting.showAdSpot) 
		{
			AdController.instance().showSpot(activity);
		}
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
	{
		// Position 1 is the contact row, because the header view holds position 0.
		if (position == 1)
		{
			String email = "feedback@mail.example";
			Uri uri = Uri.parse("mailto:" + email);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
			
			// SENDTO with a mailto address limits handlers to mail apps, and the chooser lets the
			// user pick one each time.
			intent = Intent.createChooser(intent, getString(R.string.chooseOperate));
			startActivity(intent);
		}
	}
}
