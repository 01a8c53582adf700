/*
 * Feeds a searchable article list from the network. Setting keywords empties the list, and refresh
 * or load-more sends a search through RequestManager. The callback decodes the JSON reply, writes
 * each article to the local database and adds it to the list. The keywords, the page counter and
 * the single in-flight HttpEngine are shared between the request and response paths. The list
 * listener is told after every request, whether or not data came back.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;

import wwk.common.adapter.BaseListAdapter;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.Article;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

public class SearchListNetAdapter extends BaseArticleListAdapter implements HttpResponseInterface {
	
	private String keywords;
	/**
	 * Last page loaded successfully: 1 after a refresh, one higher after each successful
	 * load-more, and reset to 0 by setKeywords.
	 */
	private int pageNo;
	/**
	 * Request still in flight; it is cancelled before a new one starts and cleared when its
	 * response arrives.
	 */
	private HttpEngine httpEngine;

	public SearchListNetAdapter(Context context) {
		super(context);
	}
	
	@Override
	public boolean isAutoPullRefresh() {
		// Automatic refresh happens only when there is something to search for.
		return (keywords != null) && (keywords.length() != 0);
	}
	
	public void setKeywords(String keywords) {
		this.keywords = keywords;
		this.pageNo = 0;
		clearItems();
		notifyDataSetChanged();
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
		// With no keywords nothing is sent, but the listener is still answered at once with the
		// request type's ordinal.
		if ((keywords == null) || (keywords.length() == 0)) {
			if (listAdapterListener != null) {
				listAdapterListener.onListAdapterResponsed(dataType.ordinal(), 0);
			}
		}
		else {
			// For a refresh both values stay 0. A load-more sends the id of the last listed
			// article and the next page: after pages 1 and 2 it asks for page 3. This local pageNo
			// shadows the field, which only advances when a successful reply arrives.
			int articleId = 0;
			int pageNo = 0;
			if (BaseListAdapter.ListDataType.LoadMore == dataType) {
				articleId = (getCount() > 0) ? ((Article)getItem(getCount() - 1)).articleId : 0;
				pageNo = this.pageNo + 1;
			}
			// Only one search runs at a time, so a newer request cancels the previous one.
			if (httpEngine != null) {
				httpEngine.cancel();
			}
			// The context must be an Activity whose Application is TheApplication, or this cast
			// fails.
			TheApplication application = (TheApplication)((Activity)context).getApplication();
			httpEngine = RequestManager.requestNetSearchArticleList(application, application.appData,
					keywords, articleId, dataType, pageNo, this);
		}
	}

	@Override
	public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData responseData) {
		// The request type comes back as the engine's tag, an ordinal of ListDataType.
		BaseListAdapter.ListDataType dataType = BaseListAdapter.ListDataType.values()[httpEngine.tag];
		this.httpEngine = null;
		
		String string = null;
		if (responseData.bytes != null) {
			try {
				// Only the first getBytesSize() bytes are decoded. If decoding fails, string stays
				// null and control goes straight to the listener call.
				int dataSize = responseData.getBytesSize();
				string = new String(responseData.bytes, 0, dataSize, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (string != null) {
			JSONObject rootObject = JsonUtil.createJsonObject(string);
			// The page count changes only when the server reports success, even if dataArray is
			// missing.
			if (JsonUtil.getBoolean(rootObject, "success", false) == true) {
				JSONArray dataArray = JsonUtil.getJsonArray(rootObject, "dataArray");
				if (dataArray != null) {
					processJSONDataArray(dataArray, responseData.tag);
				}
				
				if (dataType == BaseListAdapter.ListDataType.Refresh) {
					pageNo = 1;
				}
				else {
					pageNo += 1;
				}
			}
		}
		
		// Runs on every response, successful or not.
		if (listAdapterListener != null) {
			listAdapterListener.onListAdapterResponsed(responseData.tag, 0);
		}
	}
	
	private void processJSONDataArray(JSONArray dataArray, int tag) {
		TheApplication application = (TheApplication)((Activity)context).getApplication();
		// A refresh replaces the list: walking the array backwards and inserting each item at
		// index 0 keeps the server's order. A load-more appends in order. Every article is written
		// to the database before it is added.
		if (BaseListAdapter.ListDataType.Refresh.ordinal() == tag) {
			clearItems();
			for (int j = dataArray.length() - 1; j >= 0; --j) {
				JSONObject jsonObject = JsonUtil.getJsonObject(dataArray, j);
				Article item = new Article(jsonObject);
				item.insertOrUpdate(application.sqliteUtil, true);
				addItem(0, item);
			}
		}
		else {
			for (int i = 0; i < dataArray.length(); ++i) {
				JSONObject jsonObject = JsonUtil.getJsonObject(dataArray, i);
				Article item = new Article(jsonObject);
				item.insertOrUpdate(application.sqliteUtil, true);
				addItem(item);
			}
		}
	}

}
