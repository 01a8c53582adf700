/*
 * Article list for one category. The code is set through setCategoryInfo before the fragment is
 * created and kept across recreation through the saved state. The adapter keeps refreshing from
 * the network while the application's map shows new articles for that code.
 */
package wwk.read.it;

import android.app.Activity;
import android.os.Bundle;

import wwk.read.it.adapter.ArticleListAdapter;
import wwk.read.it.engine.TheApplication;

public class CategoryArticleListFragment extends ArticleNavListFragment
{  
	private int categoryCode;
	public void setCategoryInfo(String title, int code)
	{		
		this.setTitle(title);
		this.categoryCode = code;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) 
		{
			// On recreation setCategoryInfo isn't called again, so the saved code is restored
			// here.
			categoryCode = savedInstanceState.getInt("categoryCode");
		}

		Activity activity = getActivity();
		TheApplication theApp = 
				(TheApplication) activity.getApplication();
		int newCount = theApp.categoryNewCountMap.get(categoryCode);
		
		ArticleListAdapter adapter = new ArticleListAdapter(activity, categoryCode);
		// A positive new-article count for the category turns on continued network refresh.
		adapter.continueNetRefresh = newCount > 0;
		this.setListAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		outState.putInt("categoryCode", categoryCode);
	}
}
