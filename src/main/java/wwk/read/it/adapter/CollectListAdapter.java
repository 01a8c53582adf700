/*
 * Loads one user's collected articles from the server a page at a time and keeps them in the
 * adapter list. requestRefresh and requestLoadMore both go through request, which cancels any
 * request still running and starts a new one; onHttpResponsed then decodes the reply and hands its
 * dataArray to processJSONDataArray. The httpEngine field is the only link between the two halves,
 * so only one request is live at a time. The listener is told once per reply, whether or not
 * parsing succeeded.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.CollectItem;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

public class CollectListAdapter extends BaseArticleListAdapter implements HttpResponseInterface {

	private int userId;
	private HttpEngine httpEngine;
	
	public CollectListAdapter(Context context, int userId) {
		super(context);
		
		this.userId = userId;
	}

	@Override
	public boolean isAutoPullRefresh() {
		return true;
	}

	/**
	 * Removes only the first item with this article id and stops there; an id that is not in the
	 * list leaves it unchanged.
	 */
	public void removeArticle(int idArticle) {
		int count = itemArray.size();
		for ( int i = 0; i < count; ++i ) {
			if ( itemArray.get(i).articleId == idArticle ) {
				itemArray.remove(i);
				break;
			}
		}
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
		int lastCollectId = 0;
		// The cursor is the collectId of the last item shown; a refresh, or a load-more on an
		// empty list, sends 0.
		if ( ListDataType.LoadMore == type && getCount() > 0 ) {
			CollectItem item = (CollectItem)this.getItem(this.getCount()-1);
			lastCollectId = item.collectId;
		}
		
		// Cancelling the old request first means a late reply from a superseded refresh or
		// load-more is not merged into the list.
		if ( httpEngine != null )
			httpEngine.cancel();
		
		httpEngine = RequestManager.requestCollectArticleList(theApp, theApp.appData, userId, lastCollectId, type, this);
	}
	
    @Override
	public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
    	// Cleared first so the next request does not try to cancel an engine that has already
    	// finished.
    	httpEngine = null;
    	
    	String html = null;
    	if ( responseData.bytes != null ) {
    		try {
    			int len = responseData.getBytesSize();
				html = new String(responseData.bytes, 0, len, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
	    	}    		
       	}
    	
    	JSONObject jsonObject = null;
    	if ( html != null ) {
	    	jsonObject = JsonUtil.createJsonObject(html);
	    	boolean success = JsonUtil.getBoolean(jsonObject, "success", false);
	    	if ( success ) {
	    		JSONArray jsonArray = JsonUtil.getJsonArray(jsonObject, "dataArray");
	    		if ( jsonArray != null ) {
	    			this.processJSONDataArray(jsonArray, responseData.tag);
	    		}
	    	}
    	}
    	
    	// Called even when the bytes, the JSON or the success flag were missing, so the caller can
    	// always stop its refresh or load-more indicator; the tag carries the ListDataType ordinal
    	// of the request.
    	if ( listAdapterListener != null ) {
    		listAdapterListener.onListAdapterResponsed(responseData.tag, 0);
    	}    	
    }
    
    private void processJSONDataArray(JSONArray jsonArray, int tag) {
    	JSONObject jsonObject;
		// A refresh clears the list and walks the array backwards, inserting each item at index 0,
		// which keeps the server order: for [a,b,c] it inserts c, then b, then a, giving [a,b,c].
		// A load-more appends in array order instead.
		if ( ListDataType.Refresh.ordinal() == tag ) {
			this.clearItems();
			for ( int i = jsonArray.length()-1; i >= 0; --i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				CollectItem item = new CollectItem(jsonObject);
				this.addItem(0, item);
			}
		} else {
			for ( int i = 0; i < jsonArray.length(); ++i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				CollectItem item = new CollectItem(jsonObject);
				this.addItem(item);
			}    				
		}
    }

}
