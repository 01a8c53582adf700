/*
 * Backs the personal menu with four fixed rows (history, collect, comment, extract), plus a fifth
 * points row when showPointsPage is true. The constructor resolves titles and descriptions once
 * into parallel arrays indexed by position. getView fills the shared single-item layout from those
 * arrays and applies the skin's colour and alpha. The points row shows a "1" badge until a
 * preference flag is set.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import wwk.common.util.FileUtil;
import wwk.common.widget.BadgeView;
import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;

public class PersonalListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] titles;
	private String[] descs;
	/**
	 * Sets both the length of the arrays and getCount, which must stay equal or getView indexes
	 * past the arrays.
	 */
	private boolean showPointsPage;

	public PersonalListAdapter(Context context, boolean showPointsPage) {
		mInflater = LayoutInflater.from(context);
		this.showPointsPage = showPointsPage;
		if (showPointsPage) {
			titles = new String[5];
			titles[0] = mInflater.getContext().getString(R.string.history);
			titles[1] = mInflater.getContext().getString(R.string.collect);
			titles[2] = mInflater.getContext().getString(R.string.comment);
			titles[3] = mInflater.getContext().getString(R.string.extract);
			titles[4] = mInflater.getContext().getString(R.string.points);
			
			descs = new String[5];
			descs[0] = null;
			descs[1] = null;
			descs[2] = null;
			descs[3] = null;
			// Only the points row has a description; the null entries leave the middle text empty.
			descs[4] = mInflater.getContext().getString(R.string.easy_remove_ad);
		}
		else {
			titles = new String[4];
			titles[0] = mInflater.getContext().getString(R.string.history);
			titles[1] = mInflater.getContext().getString(R.string.collect);
			titles[2] = mInflater.getContext().getString(R.string.comment);
			titles[3] = mInflater.getContext().getString(R.string.extract);
			
			descs = new String[4];
			descs[0] = null;
			descs[1] = null;
			descs[2] = null;
			descs[3] = null;
		}
	}

	@Override
	public int getCount() {
		// Returns 4 or 5 to match the array length chosen in the constructor.
		if (!showPointsPage) {
			return 4;
		}
		return 5;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.common_list_item_single, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.leftTextView);
		TextView desc = (TextView) convertView.findViewById(R.id.middleTextView);
		ImageView flag = (ImageView) convertView.findViewById(R.id.imageView);

		title.setText(titles[position]);
		desc.setText(descs[position]);
		int color = SkinManager.getColor(Constant.skinTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		title.setTextColor(color);
		desc.setTextColor(color);
		flag.setAlpha(alpha);

		BadgeView badgeView = (BadgeView) convertView.findViewById(R.id.badgeView);
		// Clears any badge left on a recycled view by the points row.
		badgeView.setText(null);
		badgeView.setVisibility(View.INVISIBLE);

		// Position 4 exists only when showPointsPage is true, and the badge stays until
		// KPointsPageVisited is stored as true.
		if (position == 4) {
			boolean isPointPageVisited = FileUtil.getPreferenceBoolean(mInflater.getContext(), Constant.KPointsPageVisited, false);
			if (!isPointPageVisited) {
				badgeView.setText("1");
				badgeView.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
}
