/*
 * Shows the settings screen as one flat list built from sections of string resources, where the
 * first entry of each section is a bold header row and the rest are cells. listIndex2SectionIndexs
 * maps a list position to a section and a cell index, using -1 for headers. getView uses that pair
 * to pick the label and to mark the chosen theme and the shake switch from the Setting object.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.data.Setting;
import wwk.read.it.engine.SkinManager;

public class SettingListAdapter extends BaseAdapter {
	
	private Setting setting;
	private LayoutInflater mInflater;
	
	/**
	 * Each row is a section, with its header string first and then its cells; getCount sums all
	 * lengths, here 4 + 2 = 6.
	 */
	private int[][] cellsIds = {
			{R.string.theme, R.string.themeDay, R.string.themeNight, R.string.shakeSwitch},
			{R.string.cache, R.string.clearCache},
	};
	private int getStringId(int[] sectionIndexs, int index) {
		int []indexs = listIndex2SectionIndexs(index);
		// The +1 undoes the -1 header offset, so a header reads element 0 of its section.
		return cellsIds[indexs[0]][indexs[1] + 1];
	}
	/**
	 * listIndex -> sectionIndex + cellIndex
	 * @param index listIndex
	 * @return int[]{sectionIndex, cellIndex}
	 */
	public int[] listIndex2SectionIndexs(int index) {
		// Scans every section, and the one whose range holds index sets the pair. Index 4 falls in
		// section 1 (range 4 to 5) and gives {1, -1}, the cache header; index 5 gives {1, 0}. An
		// index past the end leaves {0, 0}.
		int[] indexs = new int[]{0, 0};
		int temp = 0;
		for (int i = 0; i < cellsIds.length; ++i) {
			int cellCount = cellsIds[i].length;
			if (index >= temp) {
				if (index < temp + cellCount) {
					indexs[0] = i;
					indexs[1] = index - temp - 1;
				}
			}
			temp += cellCount;
		}
		return indexs;
	}
	
	public SettingListAdapter(Context context, Setting setting) {
		mInflater = LayoutInflater.from(context);
		this.setting = setting;
	}

	@Override
	public int getCount() {
		int length = 0;
		for (int i = 0; i < cellsIds.length; ++i) {
			length += cellsIds[i].length;
		}
		return length;
	}

	@Override
	public Object getItem(int position) {
		return position;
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
		
		int []sectionIndexs = listIndex2SectionIndexs(position);
		int cellIndex = sectionIndexs[1];
		int sectionIndex = sectionIndexs[0];
		
		int stringId = getStringId(sectionIndexs, position);
		
		TextView leftTV = (TextView)view.findViewById(R.id.leftTextView);
		leftTV.setText(mInflater.getContext().getString(stringId));
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		// A recycled view may still show the check mark, so it is hidden first and shown again
		// only for a selected cell.
		imageView.setVisibility(View.INVISIBLE);
		
		TextPaint tp = leftTV.getPaint();
		int textColor = SkinManager.getColor(Constant.skinTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		leftTV.setTextColor(textColor);
		imageView.setAlpha(alpha);
		
		// A negative cell index means a section header.
		if (cellIndex < 0) {
			leftTV.setTextSize(16);
			tp.setFakeBoldText(true);
			leftTV.setGravity(Gravity.BOTTOM);
		}
		else {
			leftTV.setTextSize(17);
			tp.setFakeBoldText(false);
			leftTV.setGravity(Gravity.CENTER_VERTICAL);
			// Only section 0 cells can show a check mark; cells of other sections keep the image
			// hidden.
			if (sectionIndex == 0) {
				if (cellIndex == 0 || cellIndex == 1) {
					//theme
					if (cellIndex == setting.skinIndex) {
						// The check goes on the theme cell whose index equals setting.skinIndex.
						imageView.setImageResource(R.drawable.common_selected);
						imageView.setVisibility(View.VISIBLE);
					}
					else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				else if (cellIndex == 2) {
					//shake on/off
					if (setting.shakeChangeSkin == true) {
						// The shake cell is checked while shakeChangeSkin is on.
						imageView.setImageResource(R.drawable.common_selected);
						imageView.setVisibility(View.VISIBLE);
					}
					else {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				
			}
		}

		return view;
	}

}
