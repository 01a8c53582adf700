/*
 * Pages through hot-read or hot-comment articles from the server, chosen by the public hotType
 * field, and saves each one it receives to the local SQLite store. request cancels any request
 * still running and sends the last article id along with a page number; onHttpResponsed parses the
 * reply, updates pageNo only on success and notifies the listener. getView adds a read counter
 * with an icon to the base article row when the list shows hot reads.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.read.it.R;
import wwk.read.it.data.Article;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class HotListAdapter extends BaseArticleListAdapter implements HttpResponseInterface {

	/**
	 * The two values hotType can take; any value other than HotRead is requested as the
	 * hot-comment list.
	 */
	public static final int HotRead = 0;
	public static final int HotComment = 1;
	
	public int hotType;	
	/**
	 * Number of the last page loaded: a successful refresh sets it to 1 and each successful
	 * load-more adds one.
	 */
	private int pageNo;
	private HttpEngine httpEngine;
	
	public HotListAdapter(Context context) {
		super(context);
	}
	
	/**
	 * True only while a request exists and its engine reports that it is still running.
	 */
	public boolean isRequesting() {
		if ( httpEngine == null )
			return false;
		
		return httpEngine.isRunning();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		
		// Only hot-read rows fill in the read count; other rows keep the base layout as it is.
		if ( hotType == HotRead ) {
			Article article = (Article)this.getItem(position);
			
			TextView view = (TextView) convertView.findViewById(R.id.readtimes);
			view.setText(String.valueOf(article.readTimes));
			
			Drawable icon = context.getResources().getDrawable(R.drawable.read);
			// The icon is sized to 32 by 32 before it is set, because setCompoundDrawables uses
			// the bounds on the drawable as they are.
			icon.setBounds(0, 0, 32, 32);
			view.setCompoundDrawables(null, null, icon, null);
			view.setTextColor(SkinManager.getColor(Constant.skinMarkTextColor));
		}

		return convertView;		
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
		
		int lastArticleId = 0;
		int nextPageNo = 0;
		
		// A refresh sends page 0 and article id 0; a load-more sends the last row's article id and
		// pageNo + 1, so after one refresh the next load-more asks for page 2.
		if ( ListDataType.LoadMore == type ) {
			if ( getCount() > 0 ) {
				Article article = (Article)this.getItem(this.getCount()-1);
				lastArticleId = article.articleId;
			}
			nextPageNo = pageNo + 1;
		}
		
		if ( httpEngine != null )
			httpEngine.cancel();
		
		if ( hotType == HotRead ) {		
			httpEngine = RequestManager.requestHotReadArticleList(theApp, theApp.appData, lastArticleId, type, nextPageNo, this);
		} else {
			httpEngine = RequestManager.requestHotCommentArticleList(theApp, theApp.appData, lastArticleId, type, nextPageNo, this);
		}
	}
	
    @Override
	public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
    	// The request type comes from the engine's tag, while the list update further down uses
    	// the tag on the reply.
    	ListDataType queryType = ListDataType.values()[engine.tag];
    	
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
	    		String message = JsonUtil.getString(jsonObject, "message");
	    		JSONArray jsonArray = JsonUtil.getJsonArray(jsonObject, "dataArray");
	    		if ( jsonArray != null ) {
	    			this.processJSONDataArray(jsonArray, responseData.tag);
	    		}
	    		// pageNo changes only after a successful reply, so a failed load-more asks for the
	    		// same page again next time.
	    		if ( queryType == ListDataType.Refresh ) {
	    			pageNo = 1;
	    		} else {
	    			pageNo = pageNo + 1;
	    		}
	    	}
    	}
    	
    	// Notified on every reply, failures included, with the requested ListDataType ordinal.
    	if ( listAdapterListener != null ) {
    		listAdapterListener.onListAdapterResponsed(responseData.tag, 0);
    	}    	
    }
    
    private void processJSONDataArray(JSONArray jsonArray, int tag) {
    	TheApplication theApp = (TheApplication)((Activity)context).getApplication();
    	
    	JSONObject jsonObject;
		if ( ListDataType.Refresh.ordinal() == tag ) {
			this.clearItems();
			for ( int i = jsonArray.length()-1; i >= 0; --i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				Article article = new Article(jsonObject);
				// Each article is inserted or updated in SQLite before it is added to the list, so
				// rows received here are also stored locally.
				article.insertOrUpdate(theApp.sqliteUtil, true);
				this.addItem(0, article);
			}
		} else {
			for ( int i = 0; i < jsonArray.length(); ++i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				Article article = new Article(jsonObject);
				article.insertOrUpdate(theApp.sqliteUtil, true);
				this.addItem(article);
			}    				
		}
    }    
}
