/*
 * Drives the purchase list. Row 0 is a remove-ad header that shows the expiry status, row 1 holds
 * a duration spinner with its cost in points, row 2 is a get-points header with a segment control,
 * and rows from 3 on are point bags taken from serverSetting. The spinner and segment view are
 * created once, on demand, and added to their row's FrameLayout. getPayMonthCount, getPayCost,
 * getPayTimeStr and segIndex read those views, so they need rows 1 and 2 to have been drawn first.
 * Choosing a spinner item writes the cost into descs[1] and redraws the list, and refresh rewrites
 * row 0 from the app's ad state.
 */
package wwk.read.it.adapter;

import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import wwk.common.util.DateTimeUtil;
import wwk.common.util.LayoutUtil;
import wwk.read.it.R;
import wwk.read.it.data.Constant;
import wwk.read.it.data.ServerSetting;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class PointsListAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
	public static final boolean isYoumiClosed = true;
	
	/**半个月，1~12个月*/
	private final int KMonthItemCount = 13;
	private LayoutInflater mInflater;
	private Spinner monthSpinner;
	private View segView;
	private ServerSetting serverSetting;
	private String[] titles;
	private String[] descs;
	/**非套餐的订单*/
	public static int TopCount;

	public PointsListAdapter(Context context, ServerSetting serverSetting) {
		mInflater = LayoutInflater.from(context);
		this.serverSetting = serverSetting;

		TopCount = 3;
		
		// For example, 4 products give 7 rows, with the products at positions 3 to 6.
		int count = serverSetting.getPayProductCount();
		count += TopCount;
		titles = new String[count];
		descs = new String[count];

		titles[0] = context.getString(R.string.remove_ad);
		titles[1] = context.getString(R.string.remove_ad);
		titles[2] = context.getString(R.string.get_points);

		for (int i = 0; i < serverSetting.getPayProductCount(); i++) {
			int[] info = serverSetting.getProductInfo(i);
			// A product with either value at 0 or below leaves its title and description null, so
			// its row shows no text.
			if (info[0] > 0 && info[1] > 0) {
				titles[TopCount + i] = String.format("%d%s", info[0], context.getString(R.string.pointsBag));
				descs[TopCount + i] = String.format("%d元", info[1]);
			}
			context.getString(R.string.pointsBag);
		}
	}
    
    public void refresh(TheApplication app) {
    	// While ads are shown the title is plain; otherwise it carries the expiry, either
    	// permanent or a date.
    	if (app.appData.contextData.isShowAd()) {
    		titles[0] = app.getString(R.string.remove_ad);
    	}
    	else {
    		String expiredDateText;
    		if (app.appData.contextData.adExpirePermanent) {
    			expiredDateText = app.getString(R.string.permanent);
    		}
    		else {
    			// adExpireTime is multiplied by 1000 to turn seconds into the milliseconds that
    			// getDate takes.
    			expiredDateText = DateTimeUtil.getDate((long) (app.appData.contextData.adExpireTime * 1000L), DateTimeUtil.DateFormatyyyyMMdd);
    		}
        	String item = String.format("%s (%s%s)", app.getString(R.string.remove_ad), app.getString(R.string.expire), expiredDateText);
        	titles[0] = item;
    	}
    	notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return titles.length;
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
	public int getViewTypeCount() {
		// Type 0 covers rows 0 and 3 onward; rows 1 and 2 are types 1 and 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Rows 1 and 2 carry the spinner and the segment view, so the list recycles each of their
		// views only for that row.
		return position == 1 || position == 2 ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = mInflater.getContext();
		if (convertView == null) {
			// Each row is wrapped in a FrameLayout so the spinner or segment view can be laid over
			// the row's own views.
			View view = mInflater.inflate(R.layout.common_list_item_single, null);
			FrameLayout frameLayout = new FrameLayout(context);
			frameLayout.addView(view);

			convertView = frameLayout;
		}

		TextView title = (TextView) convertView.findViewById(R.id.leftTextView);
		TextView desc = (TextView) convertView.findViewById(R.id.middleTextView);
		title.setText(titles[position]);
		desc.setText(descs[position]);
		
		ImageView flag = (ImageView) convertView.findViewById(R.id.imageView);
		flag.setVisibility(View.VISIBLE);
		
		TextPaint tp = title.getPaint();
		int textColor = SkinManager.getColor(Constant.skinTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		title.setTextColor(textColor);
		desc.setTextColor(textColor);
		flag.setAlpha(alpha);

		// Rows 0 and 2 are bold headers with no flag. Size, boldness and gravity are set on every
		// pass because type-0 views are recycled between header row 0 and the product rows.
		if (position == 0 || position == 2) {
			title.setTextSize(16);
			tp.setFakeBoldText(true);
			title.setGravity(Gravity.BOTTOM);
			
			flag.setVisibility(View.INVISIBLE);
			if (position == 2) {
				// segView and monthSpinner are created once and attached to the convertView that
				// first shows that row, which has a view type of its own.
				if (segView == null) {
					// With no products, segView stays null and this check runs again each time row
					// 2 is drawn.
					if (serverSetting.getPayProductCount() > 0) {
						int leftMargin = LayoutUtil.dip2px(context, 100);
						segView = LayoutUtil.getInflaterLayout(context, R.layout.pay_seg);
						((FrameLayout) convertView).addView(segView);
						((FrameLayout.LayoutParams) segView.getLayoutParams()).leftMargin = leftMargin;
					}
				}
			}
		} else {
			title.setTextSize(17);
			tp.setFakeBoldText(false);
			title.setGravity(Gravity.CENTER_VERTICAL);

			if (position == 1) {
				if (monthSpinner == null) {
					monthSpinner = createMonthSpinner(context);
					((FrameLayout) convertView).addView(monthSpinner);
				}
				else {
					// On later draws only the spinner's text colour is updated to the current
					// skin.
					TextView monthText = (TextView) monthSpinner.findViewById(android.R.id.text1);
					monthText.setTextColor(textColor);
				}
			}
		}
		return convertView;
	}

	/**
	 * The spinner is 100dp wide at a 100dp left margin; its top and bottom margins of 10 are raw
	 * pixels.
	 */
	private Spinner createMonthSpinner(Context context) {
		int leftMargin = LayoutUtil.dip2px(context, 100);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(leftMargin, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = leftMargin;
		lp.topMargin = 10;
		lp.bottomMargin = 10;
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		Spinner spinner = new Spinner(mInflater.getContext());
		spinner.setLayoutParams(lp);
		spinner.setOnItemSelectedListener(this);
		spinner.setFocusable(false);
		
		int yearCount = serverSetting.getCostAdExpireYearsCount();
		// Index 0 is half a month, 1 to 12 are month counts, and the server's year entries follow;
		// for example, 2 year entries give 15 items at indexes 0 to 14.
		String[] items = new String[KMonthItemCount + yearCount];
		items[0] = String.format("%s", context.getString(R.string.halfMonth));
        
        for (int i = 1; i < KMonthItemCount; i++) {
    		items[i] = String.format("%d个月", i);
        }
        
        for (int i = 0; i < yearCount; i++) {
        	int[] year = serverSetting.getCostAdExpireYearInfo(i);
        	// year[2] equal to 1 marks a permanent entry; other entries are labelled as years
        	// times 12 months.
        	if (year[2] == 1) {
        		items[KMonthItemCount + i] = String.format("%s", mInflater.getContext().getString(R.string.permanent));
        	}
        	else {
        		items[KMonthItemCount + i] = String.format("%d个月", year[0] * 12);
        	}
        }
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		spinner.setAdapter(adapter);
		return spinner;
	}
	
	/**返回购买时，选择的月数或年的月数*/
	public float getPayMonthCount() {
		// Month indexes map to their own number, except index 0, which gives max(0, 0.5) = 0.5;
		// index 13 or more gives yearInfo[0] * 12 for that year entry. A position of -1 also gives
		// 0.5.
		int index = monthSpinner.getSelectedItemPosition();
		
		float count;
		if (index < KMonthItemCount) {
			count = Math.max(index, 0.5f);
		}
		else {
			index -= KMonthItemCount;
			int[] yearInfo = serverSetting.getCostAdExpireYearInfo(index);
			count = yearInfo[0] * 12;
        }
		return count;
	}
	
	public int getPayCost() {
		int index = monthSpinner.getSelectedItemPosition();
		
		int cost;
		// Month entries cost costAdExpirePerMonth times the month count, cut down to an int; at 10
		// per month, half a month costs 5. Year entries use the server's fixed price in
		// yearInfo[1].
		if (index < KMonthItemCount) {
			float monthCount = getPayMonthCount();
			cost = (int) (serverSetting.costAdExpirePerMonth * monthCount);
		}
		else {
			index -= KMonthItemCount;
			int[] yearInfo = serverSetting.getCostAdExpireYearInfo(index);
			cost = yearInfo[1];
        }
		return cost;
	}
	
	public String getPayTimeStr() {
		int index = monthSpinner.getSelectedItemPosition();
		
		String timeStr;
		// Produces the same label the spinner shows for the selected index.
		if (index < KMonthItemCount) {
			float monthCount = getPayMonthCount();
			if (monthCount >= 1) {
				timeStr = String.format("%d个月", (int)monthCount);
			}
			else {
				timeStr = mInflater.getContext().getString(R.string.halfMonth);
			}
		}
		else {
			index -= KMonthItemCount;
			int[] yearInfo = serverSetting.getCostAdExpireYearInfo(index);
			if (yearInfo[2] == 1) {
				timeStr = mInflater.getContext().getString(R.string.permanent);
			}
			else {
				timeStr = String.format("%d个月", yearInfo[0] * 12);
			}
        }
		return timeStr;
	}
	
	public int segIndex() {
		// Needs segView, which exists only after row 2 has been drawn with products present;
		// returns the child count when no segment is checked.
		MySegmentedGroup seg = (MySegmentedGroup) segView.findViewById(R.id.seg);
		return seg.getSelectedIndex();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		float cost = getPayCost();
		// For example, a cost of 30 gives "30" followed by the points string; the redraw then
		// shows it on row 1.
		descs[1] = String.format("%d%s", (int)cost, view.getContext().getString(R.string.points));
		notifyDataSetChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
