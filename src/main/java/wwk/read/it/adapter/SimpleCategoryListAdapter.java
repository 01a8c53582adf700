/*
 * Lists Category objects in single-line rows. A category with a negative code is drawn as a bold,
 * bottom-aligned header with its image hidden; any other is a normal row with the image shown.
 * Items are only appended: nothing here removes them or notifies the list view.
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

import wwk.read.it.R;
import wwk.read.it.data.Category;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;

public class SimpleCategoryListAdapter extends BaseAdapter {
	
	private List<Category> itemArray;
	private LayoutInflater mInflater;
	
	public SimpleCategoryListAdapter(Context context) {
		// This is only the starting capacity; the list grows as needed.
		itemArray = new ArrayList<Category>(20);
		mInflater = LayoutInflater.from(context);
	}
	
	public void addItem(Category item) {
		itemArray.add(item);
	}
	
	public void addItems(List<Category> list) {
		itemArray.addAll(list);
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
			view = mInflater.inflate(R.layout.common_list_item_single, null);
		}
		Category category = itemArray.get(position);
		
		TextView leftTV = (TextView)view.findViewById(R.id.leftTextView);
		View imageView = view.findViewById(R.id.imageView);
		
		// Skin color and alpha are applied again on each bind, so a skin change shows up as rows
		// are redrawn.
		TextPaint tp = leftTV.getPaint();
		int textColor = SkinManager.getColor(Constant.skinTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		leftTV.setTextColor(textColor);
		imageView.setAlpha(alpha);
		
		leftTV.setText(category.getName());
		// Every style property is set in both branches because a recycled row may have been the
		// other kind.
		if (category.code < 0) {
			leftTV.setTextSize(16);
			tp.setFakeBoldText(true);
			leftTV.setGravity(Gravity.BOTTOM);
			imageView.setVisibility(View.INVISIBLE);
		}
		else {
			leftTV.setTextSize(17);
			tp.setFakeBoldText(false);
			leftTV.setGravity(Gravity.CENTER_VERTICAL);
			imageView.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

}
