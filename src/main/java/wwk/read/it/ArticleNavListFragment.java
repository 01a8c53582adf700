package wwk.read.it;

import android.view.View;
import android.widget.AdapterView;

import wwk.common.notification.NotificationCenter;
import wwk.read.it.data.Article;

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
		// Header rows are counted in position, so they are subtracted to index the shared article
		// list set above.
		int index = position - listView.getHeaderViewsCount(); 
		// 1006: open the article at index
		NotificationCenter.defaultCenter().sendMessage(
	        	1006, Integer.valueOf(index));
	}
}
