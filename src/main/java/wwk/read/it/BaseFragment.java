/*
 * Base for platform fragments that shares three jobs. It registers for "NotifySkinChanged" in
 * onCreate, unregisters in onDestroy, and routes that notice to the onSkinChanged hook.
 * onCustomCreateView inflates a layout and shows its status strip only from KitKat on, and
 * setSkinColor paints that strip with the nav color. onResume and onPause report page start and
 * end under the class's simple name.
 */
package wwk.read.it;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;

import wwk.common.notification.NotificationReceiver;
import wwk.common.notification.NotificationReceiverDelegate;
import wwk.read.it.engine.SkinManager;

public class BaseFragment extends Fragment implements NotificationReceiverDelegate
{
	protected NotificationReceiver notificationReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    notificationReceiver = new NotificationReceiver(getActivity(), this);
	    notificationReceiver.register("NotifySkinChanged");
	}
	
	protected View statusBg = null;
	protected View onCustomCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			int resId) 
	{
		View view = inflater.inflate(resId, container, false);
        
        // The lookup runs only while statusBg is unset, so the strip found on the first inflate is
        // the one kept and styled.
        if (statusBg == null)
        {
        	statusBg = view.findViewById(R.id.statusBg);
        }
        if (statusBg != null)
        {
        	// The strip is shown only on KitKat (API 19) and later, and setSkinColor colors it
        	// only while it is visible.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	{
        		statusBg.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		statusBg.setVisibility(View.GONE);
        	}
        }
        
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onReceiveNotification(Intent notice) 
	{
		if (notice.getAction().equals("NotifySkinChanged"))
		{
			onSkinChanged();
		}	
	}
	
	protected void setSkinColor()
	{
		if (statusBg != null 
				&& statusBg.getVisibility() == View.VISIBLE)
		{
			int navBgColor = SkinManager.getColor("navBgColor");
			statusBg.setBackgroundColor(navBgColor);
		}
	}
	
	/**
	 * Empty hook for subclasses to recolor their views when the skin changes.
	 */
	protected void onSkinChanged() 
	{
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		StatService.onPageStart(getActivity(),
				getCurrentClassName());
	}
	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPageEnd(getActivity(), 
				getCurrentClassName());
	}
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		notificationReceiver.unregisterAll();
	}
	
	/**
	 * Example: "wwk.read.it.AboutFragment" becomes "AboutFragment"; a name with no dot is returned
	 * whole.
	 */
	private String getCurrentClassName()
	{
		String newName = this.getClass().getName();
		return newName.substring(
				newName.lastIndexOf(".") + 1);
	}
}
