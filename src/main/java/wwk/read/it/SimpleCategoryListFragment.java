/*
 * Lists categories from an adapter supplied before view creation, in a list under a navigation
 * bar, and returns the chosen category's code to the host activity. Taps on items whose code is
 * negative are ignored, so those rows cannot be chosen. Skin colours are applied when the view is
 * created and again on a skin change, when the rows are redrawn. Unlike the article list, this
 * fragment sets no title on the bar and finishes the activity directly after setting the result.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import wwk.common.widget.NavigationBar;
import wwk.read.it.data.Category;
import wwk.read.it.engine.SkinManager;

/**
 * 
 * 简单栏目列表界面
 *
 */
public class SimpleCategoryListFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener
{
	private NavigationBar navigationBar;
	//列表
	private ListView listView;
	
	//adapter
	private BaseAdapter listAdapter;
	
	/**
	 * 设置adapter
	 */
	protected void setAdapter(BaseAdapter adapter)
	{
		// Stored only. It is bound to the list in onCreateView, so it must be set before the view
		// is created.
		this.listAdapter = adapter;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);
		
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
	}

	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{ 
		super.onSaveInstanceState(outState); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) 
	{
		View root = onCustomCreateView(inflater, container, R.layout.common_nav_list);
		
		FragmentActivity activity = this.getActivity();
	
		//导航条
		navigationBar = (NavigationBar)root.findViewById(R.id.navBar);
		navigationBar.setBackButton(R.layout.common_nav_back_button, activity);
			
		//列表
		listView = (ListView)root.findViewById(android.R.id.list);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		
		View emptyView = root.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		
		//adapter
		if (listAdapter != null)
		{
			// Without an adapter nothing is bound, and the list shows its empty view.
			listView.setAdapter(listAdapter);
		}

		// Must follow the lookups above, because setSkinColor uses navigationBar and listView.
		setSkinColor();
		
		return root;
	}
	
	//设置皮肤颜色
	@Override
	protected void setSkinColor()
	{
		super.setSkinColor();
		
		int navBgColor = SkinManager.getColor("navBgColor");
		int bgColor = SkinManager.getColor("bgColor");
		int dividerColor = SkinManager.getColor("dividerColor");
		
		navigationBar.setBackgroundColor(navBgColor);
		
		listView.setBackgroundColor(bgColor);
		ColorDrawable divider = new ColorDrawable(dividerColor);
		listView.setDivider(divider);
		// A transparent cache hint stops a solid fill from showing behind rows while scrolling, so
		// the skin background stays visible.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(1);
	}
	
    @Override
    public void onViewCreated(View view, Bundle state) 
    {
    	super.onViewCreated(view, state);
    	
    	
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
	
	}

	@Override
	public void onPause()
	{
		super.onPause();
	
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		
	}
	
	@Override
	protected void onSkinChanged()
	{
		setSkinColor();
		
		// Redraws rows with the new skin. This needs an adapter to have been set.
		listAdapter.notifyDataSetChanged();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The item is cast to Category, so the adapter must hold Category objects.
		Category category = (Category) listAdapter.getItem(position);
		// A negative code marks a row that cannot be picked. The tap is ignored and the screen
		// stays open.
		if(category.code < 0)
		{
			return;
		}
		
		Intent  data = new Intent();
		// The caller reads the code under "selectedCategoryCode". For example, a category with
		// code 5 returns 5.
		data.putExtra("selectedCategoryCode", category.code);
		this.getActivity().setResult(Activity.RESULT_OK, data);
		// Finishes directly, rather than going through back navigation, once the result is set.
		this.getActivity().finish();
	}
}
