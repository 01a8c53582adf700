/*
 * Lists read history from the local SQLite store instead of the network, so each request fills the
 * list at once and then tells the listener. A refresh reloads the first page from the top; a
 * load-more pages on from the lastReadTime of the last row.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import wwk.read.it.data.Article;
import wwk.read.it.engine.TheApplication;

public class HistoryListAdapter extends BaseArticleListAdapter {

	public HistoryListAdapter(Context context) {
		super(context);
	}

	@Override
	public void requestRefresh() {
		request(ListDataType.Refresh);
	}
	
	@Override
	public void requestLoadMore() {
		request(ListDataType.LoadMore);
	}		

	private void request(final ListDataType type) {
		TheApplication theApp = (TheApplication)((Activity)context).getApplication();
		
		// The query is called with a time of 0.0 and true for a refresh, and with the last row's
		// time and false for a load-more.
		if ( ListDataType.Refresh == type ) {
			this.clearItems();
			List<Article> list = Article.query(theApp.sqliteUtil, 0.0, true);
			if ( list.size() > 0 ) {
				// Walking the list backwards and inserting at index 0 keeps the query order.
				for ( int i = list.size()-1; i >= 0; --i ) {
					this.addItem(0, list.get(i));
				}
			}
		} else {
			double lastReadTime = 0.0;
			if ( getCount() > 0 ) {
				lastReadTime = ((Article)this.getItem(this.getCount()-1)).lastReadTime;
			}
			
			List<Article> list = Article.query(theApp.sqliteUtil, lastReadTime, false);
			if ( list.size() > 0 ) {
				for ( int i = 0; i < list.size(); ++i ) {
					this.addItem(list.get(i));
				}
			}
		}
		
		// The listener is told at once, with the Refresh ordinal for both refresh and load-more.
		if ( listAdapterListener != null ) {
			listAdapterListener.onListAdapterResponsed(ListDataType.Refresh.ordinal(), 0);
		}	
	}

}
