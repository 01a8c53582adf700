/*
 * Holds a typed item list for a BaseListAdapter with positional add helpers, and uses the position
 * as the item id. requestRefresh and requestLoadMore route to a private request that does nothing,
 * so data loading comes from subclasses that override them.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import wwk.common.adapter.BaseListAdapter;
import wwk.read.it.R;

public class BaseTemplateListAdapter<T> extends  BaseListAdapter{
	/**
	 * getItemArray returns this same list, so changes made through it show up directly in the
	 * adapter.
	 */
	protected List<T> itemArray = new ArrayList<T>(20);

	public BaseTemplateListAdapter(Context context) {
		super(context);
	}
	
	public List<T> getItemArray() {
		return itemArray;
	}
	
	public void addItems(List<T> list){
		itemArray.addAll(list);
	}
	
	/**
	 * index must lie between 0 and the current size, or ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void addItems(int index, List<T> list){
		itemArray.addAll(index, list);
	}

	public void addItem(int index, T item){
		itemArray.add(index, item);
	}

	public void addItem(T item){
		itemArray.add(item);
	}

	@Override
	public int getCount() {
		return itemArray.size();
	}

	@Override
	public Object getItem(int position) {
		return itemArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Because ids are positions, an item's id shifts whenever items are inserted before it.
		return position;
	}
	
	public void clearItems(){
		itemArray.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is returned unchanged, with no binding to the item at position.
		if(convertView!=null)
			return convertView;
		
		convertView = mInflater.inflate(R.layout.common_list_item, null);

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
	
	private void request(ListDataType listDataType){
	}

	public void cancelRequest() {
		
	}
}
