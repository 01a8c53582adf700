/*
 * Same row-click handling as ArticleListFragment, on the navigation-bar list base: the adapter's
 * articles go to ArticleFragment's static list and the message carries the index.
 */
package wwk.read.it;

import android.view.View;
import android.widget.AdapterView;

import wwk.common.notification.NotificationCenter;
import wwk.read.it.data.Article;
import wwk.read.it.data.MessageType;

public class ArticleNavListFragment extends TemplateNavListFragment<Article>
{
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id)
	{  
		if (listAdapter == null)
		{
			return;
		}
		
		ArticleFragment.tempArticleList = listAdapter.getItemArray();
		// Example: with one header view, position 1 is the first article, index 0.
		int index = position - listView.getHeaderViewsCount(); 
		NotificationCenter.defaultCenter().sendMessage(
	        	MessageType.ShowArticleFragment, Integer.valueOf(index));
	}
}
