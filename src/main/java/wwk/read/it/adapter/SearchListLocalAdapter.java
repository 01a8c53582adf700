/*
 * Searches locally stored articles with Article.query on the application's sqlite helper. A
 * refresh clears the list and reloads the first results. Load-more queries past the id of the last
 * shown article and appends the results on the main looper after 100 ms. Each path ends by passing
 * the request type's ordinal and 0 to listAdapterListener. The context must be an Activity whose
 * application is TheApplication.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.List;

import wwk.common.adapter.BaseListAdapter;
import wwk.read.it.data.Article;
import wwk.read.it.engine.TheApplication;

public class SearchListLocalAdapter extends BaseArticleListAdapter {
	private String keywords;

	public SearchListLocalAdapter(Context context) {
		super(context);
	}

	@Override
	public boolean isAutoPullRefresh() {
		// Pull-to-refresh starts on its own only once keywords are non-empty.
		return keywords != null && keywords.length() != 0;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	
	public String getKeywords() {
		return keywords;
	}

	@Override
	public void requestRefresh() {
		request(BaseListAdapter.ListDataType.Refresh);
	}

	@Override
	public void requestLoadMore() {
		request(BaseListAdapter.ListDataType.LoadMore);
	}

	private void request(BaseListAdapter.ListDataType dataType) {
		// With no keywords the items stay as they are, but the listener is still told the request
		// finished.
		if (keywords == null || keywords.length() == 0) {
			if (listAdapterListener != null) {
				listAdapterListener.onListAdapterResponsed(dataType.ordinal(), 0);
			}
			return;
		}

		TheApplication app = (TheApplication) ((Activity) context).getApplication();
		if (BaseListAdapter.ListDataType.Refresh == dataType) {
			clearItems();
			
			List<Article> articles = Article.query(app.sqliteUtil, keywords, 0, true);
			
			if (articles.size() > 0) {
				// Inserting at 0 from the end keeps the query's order: [a, b, c] inserts c, then b
				// before it, then a, giving [a, b, c].
				for (int i = articles.size() - 1; i >= 0; i--) {
					Article article = articles.get(i);
					addItem(0, article);
				}
			}

			if (listAdapterListener != null) {
				listAdapterListener.onListAdapterResponsed(BaseListAdapter.ListDataType.Refresh.ordinal(), 0);
			}
		} else {
			// The last item's id is the cursor for the next page, or 0 when the list is empty.
			int maxId = getCount() > 0 ? ((Article)getItem(getCount() - 1)).id : 0;
			final List<Article> articles = Article.query(app.sqliteUtil, keywords, maxId, false);

			// The query has already run on the calling thread; only the appending and the listener
			// call wait 100 ms on the main looper.
			Handler handler = new Handler(context.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (articles.size() > 0) {
						for (int i = 0; i < articles.size(); i++) {
							Article article = articles.get(i);
							addItem(article);
						}
					}

					if (listAdapterListener != null) {
						listAdapterListener.onListAdapterResponsed(BaseListAdapter.ListDataType.LoadMore.ordinal(), 0);
					}
				}
			}, 100);
		}
	}
}
