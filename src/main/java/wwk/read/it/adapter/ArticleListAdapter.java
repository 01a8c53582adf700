/*
 * Supplies one category's article list, filled first from the SQLite cache and then from the
 * network. topItemId and bottomItemId hold the highest and lowest articleId seen: refresh looks
 * above the top, and load-more looks below the bottom. Network results are written back to the
 * cache with insertOrUpdate and then merged into the list. The listener receives the ListDataType
 * ordinal and the number of items received. Only one HTTP request is kept at a time, and starting
 * a new one cancels the previous.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.Article;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

public class ArticleListAdapter extends BaseArticleListAdapter implements HttpResponseInterface {
	private int categoryCode;
	private int topItemId; //分类下文章列表的项的最顶端的id 
	private int bottomItemId; //分类下文章列表的项的最尾端的id
	/**
	 * When true, a refresh served from the cache runs a second requestRefresh; that pass reads the
	 * cache again from the new top id and only goes to the network if it finds nothing.
	 */
	public boolean continueNetRefresh; 
	private HttpEngine httpEngine;
	
	@Override
	public void clearItems() {
		// Resetting to 0 makes the next refresh query from id 0, as on an empty list.
		topItemId = 0;
		bottomItemId = 0;
		super.clearItems();
	}

	public boolean isRequesting() {
		return httpEngine==null ? false : httpEngine.isRunning();
	}

	@Override
	public void cancelRequest(){
		if(httpEngine!=null)
			httpEngine.cancel();
	}
	
	public ArticleListAdapter(Context context, int categoryCode) {
		super(context);
		this.categoryCode = categoryCode;
	}

	@Override
	public void requestRefresh() {
		Activity activity = (Activity)context;
		TheApplication the = (TheApplication)activity.getApplication();
		List<Article> list = Article.queryFresh(the.sqliteUtil, topItemId, categoryCode);
		if(list.size()>0){ //新缓存中有
			// Walking backwards while inserting at 0 keeps the query's order: [c,b,a] inserts a,
			// then b, then c, giving [c,b,a] at the head.
			for(int i=list.size()-1;i>=0;i--){
				Article a = list.get(i);
				addItem(0,a);
				checkSetTopBottomId(a);
			}
			if(!continueNetRefresh){
				if( listAdapterListener != null )
					listAdapterListener.onListAdapterResponsed(ListDataType.Refresh.ordinal(), 0);
			} else {
				if( listAdapterListener != null )
					listAdapterListener.onListAdapterResponsed(ListDataType.Refresh.ordinal(), 0);
				//缓存中有 继续刷新一次 缓存中没有时请求网络
				continueNetRefresh = false;
				requestRefresh();
			}
		} else { //新缓存中没
			continueNetRefresh = false; //不继续
			request(ListDataType.Refresh); //直接请求网络
		}
	}
	
	@Override
	public void requestLoadMore() {
		Activity activity = (Activity)context;
		TheApplication the = (TheApplication)activity.getApplication();
		final List<Article> articles = Article.queryMore(the.sqliteUtil, bottomItemId, categoryCode); //从缓存中找"更多"
		if(articles.size()>0){ //缓存中有
			// Cached items are added inside a runnable posted 100 ms later on the main looper, so
			// the listener is always notified asynchronously, even without a network call.
			Handler han = new Handler(context.getMainLooper());
			han.postDelayed( new Runnable(){
				@Override
				public void run() {
					for(int i=0;i<articles.size();i++){
						Article a = articles.get(i);
						addItem(a);
						checkSetTopBottomId(a);
					}
					if( listAdapterListener != null )
						listAdapterListener.onListAdapterResponsed(ListDataType.LoadMore.ordinal(), 0);
				}
			}, 100);
		} else //缓存中没有
			request(ListDataType.LoadMore); //直接请求网络
	}
	
	private void request(ListDataType listDataType){
		int itemId = ListDataType.Refresh == listDataType ? topItemId : bottomItemId;
		if( httpEngine != null ) 
			httpEngine.cancel(); // 有请求则先取消
		Activity activity = (Activity)context;
		TheApplication theap = (TheApplication)activity.getApplication();
		httpEngine = RequestManager.requestArticleList(theap, theap.appData, 
				categoryCode, itemId, listDataType, this);
	}
	
	@Override
	public void onHttpResponsed(HttpEngine httpengine, HttpResponseData aResponseData) {// 网络返回
		// Cleared first so isRequesting reports false while the response is processed.
		httpEngine = null;
		int dataCount = 0;
		String responseString = aResponseData.getString();
		if( responseString!=null ){
			JSONObject jo = JsonUtil.createJsonObject(responseString);
			// A null body, a missing or false success flag, or a missing dataArray all leave
			// dataCount at 0, but the listener is still notified with the tag.
			boolean success = JsonUtil.getBoolean(jo, "success", false);
			if( success ){
				JSONArray array = JsonUtil.getJsonArray(jo, "dataArray");
				if(array!=null){
					dataCount = array.length();
					processJSONDataArray(array, aResponseData.tag);
				}
			}
		}
		
		if( listAdapterListener != null )
			listAdapterListener.onListAdapterResponsed(aResponseData.tag, dataCount);
	}
	
	private void processJSONDataArray(JSONArray array, int actionId){
		Activity activity = (Activity)context;
		TheApplication the = (TheApplication)activity.getApplication();
		
		if( ListDataType.Refresh.ordinal() == actionId ){ // "刷新"得来的
			List<Article> list = new ArrayList<Article>(array.length());
			// Reverse order with add(0) keeps the array's order; the whole block is then prepended
			// in one addItems(0, list) call.
			for(int i=array.length()-1;i>=0;i--){
				JSONObject obj = JsonUtil.getJsonObject(array, i);
				Article a = new Article(obj);
				a.insertOrUpdate(the.sqliteUtil);

				list.add(0,a);
				checkSetTopBottomId(a);
			}
			addItems(0, list);
			
			//刷新 更新时间 和 新文章标记数
			the.categoryNewCountMap.delete(categoryCode);
			FileUtil.savePreference(the, String.format(Constant.KLastUpdateKeyFormat, categoryCode),
					DateTimeUtil.getNow(DateTimeUtil.DateFormatMMddHHmm));
		} else { // "更多"得来的
			List<Article> list = new ArrayList<Article>(array.length());
			for(int i=0;i<array.length();i++){
				JSONObject obj = JsonUtil.getJsonObject(array, i);
				Article a = new Article(obj);
				a.insertOrUpdate(the.sqliteUtil);

				list.add(a);
				checkSetTopBottomId(a);
			}
			addItems(list);
		}
	}

	/**
	 * Example: starting from 0/0, ids 50, 48 and 52 give top 52, while bottom is set to 50 first
	 * and then lowered to 48; a bottom of 0 or below means unset.
	 */
	private void checkSetTopBottomId(Article a){
		topItemId = Math.max(topItemId, a.articleId);
		if(bottomItemId<=0)
			bottomItemId = a.articleId;
		else
			bottomItemId = Math.min(bottomItemId, a.articleId);
	}
}
