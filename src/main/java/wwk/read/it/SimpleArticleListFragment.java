/*
 * Shows a list under a navigation bar using an adapter supplied from outside, and hands the tapped
 * row's position back to the hosting activity as a result. The adapter must be set through
 * setListAdapter before onCreateView runs, because it is bound to the list only there. The scroll
 * position is set from currentIndex on every resume. Skin colours from SkinManager are applied
 * when the view is built, and again when the skin changes, when the adapter's rows are also
 * redrawn. A tap puts the position under "index" in a RESULT_OK intent and then triggers back
 * navigation.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import wwk.common.adapter.BaseListAdapter;
import wwk.common.widget.NavigationBar;
import wwk.read.it.engine.SkinManager;

/**
 * 
 * 简单文章列表界面
 *
 */
public class SimpleArticleListFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener
{
	private NavigationBar navigationBar;
	//列表
	private ListView listView;
	
	//适配器
	private BaseListAdapter listAdapter;
	
	//进来的时候的索引
	public int currentIndex;
	
	/**
	 * 设置adapter
	 */
	protected void setListAdapter(BaseListAdapter adapter)
	{
		// Only stores the adapter. It reaches the list in onCreateView, so setting it after the
		// view exists leaves the list unbound.
		this.listAdapter = adapter;
	}
	
    public BaseListAdapter getListAdapter()
    {
    	return listAdapter;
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = onCustomCreateView(inflater, container, R.layout.common_nav_list);
		
		FragmentActivity activity = this.getActivity();
	
		//导航条
		navigationBar = (NavigationBar)root.findViewById(R.id.navBar);
		navigationBar.setTitle(this.getString(R.string.articleList));
		navigationBar.setBackButton(R.layout.common_nav_back_button, activity);
			
		//列表
		listView = (ListView)root.findViewById(android.R.id.list);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		
		View emptyView = root.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		
		if (listAdapter != null)
		{
			listView.setAdapter(listAdapter);
			
			//不自动刷新时不显示空提示
			if (!listAdapter.isAutoPullRefresh())
			{
				((TextView) emptyView).setText(null);
			}
		}
		
		// Must come after navigationBar and listView are found above, since setSkinColor uses
		// both.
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
		// A transparent cache colour hint keeps the list from painting a solid colour behind rows
		// while scrolling, so the skin background stays visible.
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
		
		// Runs on every resume, so any scrolling the user did is replaced by currentIndex when the
		// fragment comes back. With the default of 0, the first row is shown at the top.
		listView.setSelection(currentIndex);
		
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
		
		// Redraws rows so their views pick up the new skin colours. This needs an adapter to have
		// been set.
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent data = new Intent();
		
		// The position is the row's index in the adapter. For example, tapping the third row sends
		// index 2.
		data.putExtra("index", position);
		
		//跳转
		Activity activity = this.getActivity();
		activity.setResult(Activity.RESULT_OK, data);
		
		// setResult must come before this, so the result is in place when back navigation closes
		// the screen.
		activity.onBackPressed();
	}
	
}
