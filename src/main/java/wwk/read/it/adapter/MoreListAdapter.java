/*
 * Builds the "more" menu as a fixed list of string resource IDs in which 0 marks a spacer row.
 * getView inflates either a section spacer or a single-item row, sets the title from the ID, and
 * applies the skin's text colour and alpha. A "1" badge appears on the about row when the app has
 * a newer version waiting, and on the progoods row until a preference flag is set. getView casts
 * the inflater's context to Activity, so the adapter must be created with an Activity.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wwk.common.util.FileUtil;
import wwk.common.widget.BadgeView;
import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class MoreListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Row order for the list: a 0 entry is a spacer row, and any positive entry is a string
	 * resource ID that also serves as the row's title.
	 */
	private List<Integer> stringIds = new ArrayList<Integer>();

	/**
	 * With both flags false the list is [0, setting, about, 0, qrcode], a count of 5. hasNearby
	 * puts a spacer and a nearby row in front of that, and showProGoods appends progoods after
	 * qrcode.
	 */
	public MoreListAdapter(Context context, boolean hasNearby, boolean showProGoods) {
		mInflater = LayoutInflater.from(context);

		// 0 marks an empty section row
		int spacer = 0;
		if (hasNearby) {
			stringIds.add(spacer);
			stringIds.add(R.string.theNear);
		}

		stringIds.add(spacer);
		stringIds.add(R.string.setting);

		stringIds.add(R.string.about);

		stringIds.add(spacer);
		stringIds.add(R.string.qrcode);

		if (showProGoods) {
			stringIds.add(R.string.progoods);
		}
	}

	@Override
	public int getCount() {
		return stringIds.size();
	}

	@Override
	public long getItemId(int position) {
		// Returns the resource ID, or 0 for a spacer, so a click handler can switch on the string
		// resource instead of on a position that moves with the flags.
		return stringIds.get(position);
	}

	@Override
	public Object getItem(int position) {
		// Unlike getItemId, this returns the position, not the resource ID.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Spacers and titled rows have different layouts, so the list recycles each only as its own
		// kind.
		return stringIds.get(position) <= 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int res = stringIds.get(position);

		// Spacer rows get no text, colour or badge.
		if (res <= 0) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.common_list_section_empty, null);
			}
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.common_list_item_single, null);
			}

			TextView title = (TextView) convertView.findViewById(R.id.leftTextView);
			TextView desc = (TextView) convertView.findViewById(R.id.middleTextView);
			ImageView flag = (ImageView) convertView.findViewById(R.id.imageView);

			title.setText(mInflater.getContext().getString(res));
			int color = SkinManager.getColor(Constant.skinTextColor);
			float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
			title.setTextColor(color);
			desc.setTextColor(color);
			flag.setAlpha(alpha);

			BadgeView badgeView = (BadgeView) convertView.findViewById(R.id.badgeView);
			// A recycled row may still show the badge of a different row, so the badge is cleared
			// before it is decided again.
			badgeView.setText(null);
			badgeView.setVisibility(View.INVISIBLE);

			// This cast needs the inflater's context to be an Activity whose application is
			// TheApplication.
			TheApplication app = (TheApplication) ((Activity) mInflater.getContext()).getApplication();
			if (stringIds.get(position) == R.string.about) {
				if (app.unupdatedNewestSoftVersion > 0) {
					badgeView.setText("1");
					badgeView.setVisibility(View.VISIBLE);
				}
			}
			else if (stringIds.get(position) == R.string.progoods) {
				// The preference defaults to false, so the badge shows until something stores true
				// under KGoodsPageVisited.
				boolean isGoodsPageVisited = FileUtil.getPreferenceBoolean(mInflater.getContext(), Constant.KGoodsPageVisited, false);
				if (!isGoodsPageVisited) {
					badgeView.setText("1");
					badgeView.setVisibility(View.VISIBLE);
				}
			}
		}

		return convertView;
	}
}
