/*
 * Hosts a SimpleCategoryListFragment in R.layout.fragment and fills its adapter with every
 * category gathered from the application's root category tree. A new fragment is built and swapped
 * in on every onCreate. For that reason setDefaultFragment must run after setContentView, which
 * supplies R.id.content.
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import wwk.common.util.SysUtil;
import wwk.read.it.adapter.SimpleCategoryListAdapter;
import wwk.read.it.data.Category;
import wwk.read.it.engine.TheApplication;

public class SimpleCategoryListActivity extends BaseFragmentActivity
{
	private SimpleCategoryListFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		SysUtil.setNoTitle(this);
		
		this.setContentView(R.layout.fragment);
		
		setDefaultFragment();
	}
	
	private void setDefaultFragment()
	{
		fragment = new SimpleCategoryListFragment();
		SimpleCategoryListAdapter listAdapter = new SimpleCategoryListAdapter(this);
		
		// 30 is only the starting capacity. The list grows as getAllCategories adds to it.
		ArrayList<Category> categories = new ArrayList<Category>(30);
		//加入所有栏目
		TheApplication application = (TheApplication) this.getApplication();		
		Category rootCategory = application.rootCategory;
	
		// Fills the list that is passed in rather than returning a new one.
		rootCategory.getAllCategories(categories);
		
		//加入adapter
		listAdapter.addItems(categories);
		
		// The adapter is attached before the transaction, so the fragment's onCreateView finds it
		// and binds it.
		fragment.setAdapter(listAdapter);
		
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replaces the fragment restored after a re-creation, which has no adapter.
		fragmentTransaction.replace(R.id.content, fragment, "fragment0");
		// commit only schedules the transaction. The fragment's view is created later on the main
		// thread.
		fragmentTransaction.commit();
	}

}
