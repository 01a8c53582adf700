/*
 * Adds a titled navigation bar to TemplateListFragment by hooking onCustomCreateView. It always
 * inflates the nav-plus-refresh layout, whatever layout id is passed. The title set before
 * creation is saved in onSaveInstanceState and read back in onCreate, so it survives re-creation.
 * The bar is coloured with the skin's nav colour after the base colours are applied.
 */
package wwk.read.it;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import wwk.common.widget.NavigationBar;
import wwk.read.it.engine.SkinManager;

public class TemplateNavListFragment<T> extends 
TemplateListFragment<T>
{
	private NavigationBar navigationBar;
	
	private String title;
	
	public void setTitle(String ti)
	{
		title = ti;
	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		
		if (state != null)
		{
			// Restored before onCreateView, which puts the title on the bar.
			title = state.getString("title");
		}
	}

	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{ 
		super.onSaveInstanceState(outState);
		
		outState.putString("title", title);
	}
	
	
	@Override
	protected View onCustomCreateView(LayoutInflater inflater, ViewGroup container, int layoutResID) 
	{
		// The requested layoutResID is ignored. This layout must still contain the list, empty
		// view and refresh list ids that the base class looks up.
		View root = super.onCustomCreateView(inflater, container, R.layout.common_nav_list_refresh);
		
		//导航条
		navigationBar = (NavigationBar)root.findViewById(R.id.navBar);
		navigationBar.setTitle(title);
		navigationBar.setBackButton(R.layout.common_nav_back_button, getActivity());
			
		return root;
	}
	
	//设置皮肤颜色
	@Override
	protected void setSkinColor()
	{
		super.setSkinColor();
		
		int navBgColor = SkinManager.getColor("navBgColor");
		
		// navigationBar is already set, because the base onCreateView calls onCustomCreateView
		// before setSkinColor.
		navigationBar.setBackgroundColor(navBgColor);
	}
}
