/*
 * Abstract base for list adapters that fetch their own data: subclasses load through
 * requestRefresh and requestLoadMore and report to the listener from setListAdapterListener, which
 * stays null until it is set.
 */
package wwk.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * List adapter that loads its data itself and reports to a ListAdapterListener.
 */
public abstract class BaseListAdapter extends BaseAdapter {

	/**
	 * The ordinal is passed as a request tag, so the order must stay.
	 */
	public static enum ListDataType {
		Refresh, LoadMore
	}

	protected Context context;
	protected LayoutInflater mInflater;
	protected ListAdapterListener listAdapterListener;

	public BaseListAdapter(Context context) {
		this.context = context;
		// The inflater is made once from the constructor's context, so subclasses can inflate rows
		// without looking it up again.
		mInflater = LayoutInflater.from(context);
	}

	public void setListAdapterListener(ListAdapterListener listener) {
		listAdapterListener = listener;
	}

	/**
	 * Whether the list loads by itself when shown.
	 */
	public boolean isAutoPullRefresh() {
		return true;
	}

	public abstract void requestRefresh();

	public abstract void requestLoadMore();
}
