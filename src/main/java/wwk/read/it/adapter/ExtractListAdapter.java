/*
 * Shows one user's text extracts as a list and pages them in from the server. requestRefresh and
 * requestLoadMore both pass through request, which cancels any running request and sends a new one
 * with the extractId of the last row as its cursor. onHttpResponsed decodes the UTF-8 reply,
 * checks the success flag and passes dataArray to processJSONDataArray, which replaces the list on
 * refresh or appends on load-more. getView draws each row from the shared list layout, showing
 * only the extract text and how long ago it was made.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.JsonUtil;
import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.data.ExtractItem;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class ExtractListAdapter extends BaseTemplateListAdapter<ExtractItem> implements HttpResponseInterface {

	private int userId;
	private HttpEngine httpEngine;
	
	public ExtractListAdapter(Context context, int userId) {
		super(context);
		
		this.userId = userId;
	}

	@Override
	public boolean isAutoPullRefresh() {
		return true;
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
		int lastExtractId = 0;
		// Only a load-more on a non-empty list sends a real cursor; every other call sends 0 and
		// so asks for the first page.
		if ( ListDataType.LoadMore == type && getCount() > 0 ) {
			ExtractItem item = (ExtractItem)this.getItem(this.getCount()-1);
			lastExtractId = item.extractId;
		}
		
		// Only one request is kept in flight, so a reply from an older, cancelled request cannot
		// mix stale rows into the list.
		if ( httpEngine != null )
			httpEngine.cancel();
		
		httpEngine = RequestManager.requestExtractList(theApp, theApp.appData, userId, lastExtractId, type, this);
	}
	
    @Override
	public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
    	// Reset before parsing so a later call to request does not cancel an engine that has
    	// already completed.
    	httpEngine = null;
    	
    	String html = null;
    	if ( responseData.bytes != null ) {
    		try {
    			int len = responseData.getBytesSize();
				// A failed decode only logs, leaves html null and skips parsing, but the listener
				// below is still notified.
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
    	
    	// Always called, even on failure, so the list view can end its loading state; the tag is
    	// the ordinal of the ListDataType that was requested.
    	if ( listAdapterListener != null ) {
    		listAdapterListener.onListAdapterResponsed(responseData.tag, 0);
    	}    	
    }
    
    private void processJSONDataArray(JSONArray jsonArray, int tag) {
    	JSONObject jsonObject;
		// On refresh the list is cleared and filled back to front by inserting at index 0, so the
		// final order matches the server's array; on load-more the rows are appended in array
		// order after the current last row.
		if ( ListDataType.Refresh.ordinal() == tag ) {
			this.clearItems();
			for ( int i = jsonArray.length()-1; i >= 0; --i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				ExtractItem item = new ExtractItem(jsonObject);
				this.addItem(0, item);
			}
		} else {
			for ( int i = 0; i < jsonArray.length(); ++i ) {
				jsonObject = JsonUtil.getJsonObject(jsonArray, i);
				ExtractItem item = new ExtractItem(jsonObject);
				this.addItem(item);
			}    				
		}
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; a fresh one is inflated only when convertView
		// is null.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.common_list_item, null);
		}

		ExtractItem item = itemArray.get(position);
		
		ImageView flagView = (ImageView) convertView.findViewById(R.id.flagView);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
		
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		TextView dateView = (TextView) convertView.findViewById(R.id.date);

		// Colours are read from the current skin on every bind, so a recycled row picks up a skin
		// change.
		int titleColor = SkinManager.getColor(Constant.skinTextColor);
		int dateColor = SkinManager.getColor(Constant.skinMarkTextColor);

		// The shared row layout also has a flag and an image; both are hidden for every extract
		// row, since a recycled view may still carry state set elsewhere.
		flagView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
		
		titleView.setTextColor(titleColor);
		dateView.setTextColor(dateColor);

		titleView.setText(item.content);
		// The extract time is shown as elapsed time, not as a date.
		dateView.setText(DateTimeUtil.getTimeElapse(item.extractTime));
		
		return convertView;
	}
}
