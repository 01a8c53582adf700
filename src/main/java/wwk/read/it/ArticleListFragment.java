/*
 * On a row click, copies the adapter's articles into ArticleFragment's static list and sends a
 * ShowArticleFragment message with the row's article index.
 */
package wwk.read.it;

import android.view.View;
import android.widget.AdapterView;

import wwk.common.notification.NotificationCenter;
import wwk.read.it.data.Article;
import wwk.read.it.data.MessageType;

public class ArticleListFragment extends TemplateListFragment<Article>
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
		// Header rows are counted in position; with one header, position 3 gives index 2.
		int index = position - listView.getHeaderViewsCount(); 
		NotificationCenter.defaultCenter().sendMessage(
	        	MessageType.ShowArticleFragment, Integer.valueOf(index));
	}
}
