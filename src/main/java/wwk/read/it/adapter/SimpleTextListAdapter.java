/*
 * Shows a list of strings in the platform's simple one-line row, styled with the skin text color
 * at a fixed size. addItem appends one string and setItems replaces the whole list; neither
 * notifies the list view.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;

public class SimpleTextListAdapter extends BaseAdapter {
	
	private List<String> itemArray;
	private LayoutInflater mInflater;
	
	public SimpleTextListAdapter(Context context) {
		itemArray = new ArrayList<String>(20);
		mInflater = LayoutInflater.from(context);
	}
	
	public void addItem(String item) {
		itemArray.add(item);
	}
	
	/**
	 * Replaces the contents; passing null leaves the list empty.
	 */
	public void setItems(List<String> list) {
		itemArray.clear();
		if (list != null) {
			itemArray.addAll(list);
		}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		String text = itemArray.get(position);
		
		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		// Boldness, gravity, size and color are reset on each bind, since a recycled row might
		// carry other styling.
		TextPaint tp = textView.getPaint();
		
		textView.setTextColor(SkinManager.getColor(Constant.skinTextColor));
		textView.setText(text);
		textView.setTextSize(15);
		tp.setFakeBoldText(false);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		
		return view;
	}

}
