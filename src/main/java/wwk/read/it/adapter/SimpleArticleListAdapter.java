/*
 * Lists article titles in plain rows, coloring the row at currentIndex with a fixed highlight and
 * every other row with the skin text color.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import wwk.read.it.data.Article;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;

public class SimpleArticleListAdapter extends BaseArticleListAdapter {

	/**
	 * Position to highlight, fixed at construction; a value outside the list highlights nothing.
	 */
	private int currentIndex;

	public SimpleArticleListAdapter(Context context, int currentIndex) {
		super(context);
		this.currentIndex = currentIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			rowView = mInflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		Article item = itemArray.get(position);
		TextView titleView = (TextView)rowView.findViewById(android.R.id.text1);
		// Both branches set the color, since a recycled row keeps its previous one.
		if (position == currentIndex) {
			titleView.setTextColor(Color.parseColor("#ba8642"));
		}
		else {
			titleView.setTextColor(SkinManager.getColor(Constant.skinTextColor));
		}
		titleView.setText(item.title);
		titleView.setTextSize(15);
		return rowView;
	}

}
