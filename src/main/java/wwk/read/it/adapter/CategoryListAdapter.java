/*
 * Shows category rows with a name, a last-update time read from preferences (written by
 * ArticleListAdapter after a network refresh), and a new-article badge taken from the
 * application's categoryNewCountMap. In checkable mode a checkbox replaces the icon, and its state
 * is kept in checkArray indexed by position rather than in the views, so checks survive row
 * recycling. Rows with negative codes act as headers: bold, bottom-aligned, and without an icon,
 * badge or checkbox. getSelectedCategoryCodeArray collects the codes of the checked rows.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import wwk.common.util.FileUtil;
import wwk.common.widget.BadgeView;
import wwk.read.it.R;
import wwk.read.it.data.Category;
import wwk.read.it.data.Constant;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

//分类列表的adapter
public class CategoryListAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
    private List<Category> itemArray = new ArrayList<Category>(20);
    private boolean checkable;    
    /**
     * Null entries count as unchecked; the array length is fixed when setCheckable runs, so
     * setCheckable must be called after addItems.
     */
    private Boolean[] checkArray;

    public CategoryListAdapter(Context context){
        mInflater = LayoutInflater.from(context);
    }
    
    public void addItems(List<Category> list){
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
    
    public boolean isCheckable() {
		return checkable;
	}


	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
		// Each call allocates a fresh array, which drops all earlier checks, even when switching
		// checkable off.
		checkArray = new Boolean[itemArray.size()];
	}
	
	/**
	 * Requires an earlier setCheckable call, since checkArray is only allocated there.
	 */
	public void setAllCheckOn(boolean isCheckOn){
		for(int i=0;i<checkArray.length;i++)
			checkArray[i] = isCheckOn;
	}
	
	/**
	 * Codes come back in list order; null and false entries are skipped.
	 */
	public List<Integer> getSelectedCategoryCodeArray(){
		List<Integer> list = new ArrayList<Integer>();
		for(int i=0;i<checkArray.length;i++){
			Boolean isTrue = checkArray[i];
			if( isTrue != null && isTrue )
				list.add(itemArray.get(i).code);
		}
		return list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if(rowView ==null)
			rowView = mInflater.inflate(R.layout.common_list_item_single, null);
		final Activity act = (Activity)mInflater.getContext();
		TheApplication the = (TheApplication)act.getApplication();
		final Category c = itemArray.get(position);
		TextView leftTextView = (TextView)rowView.findViewById(R.id.leftTextView);
		TextView middleTextView = (TextView)rowView.findViewById(R.id.middleTextView);
		BadgeView badgeView = (BadgeView)rowView.findViewById(R.id.badgeView);
		View imageView = rowView.findViewById(R.id.imageView);
		CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkBox);
		// The tag carries the current position, so the listener writes the right slot even when
		// this row view is recycled for another position.
		checkBox.setTag(position);
		TextPaint p = leftTextView.getPaint(); // 取得画笔
		
		//checkbox 选择变化
		CompoundButton.OnCheckedChangeListener checkChange = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int tag = (Integer)buttonView.getTag();
				checkArray[tag] = isChecked;
			}
		};
		// Set before the setChecked calls below, so those calls also write into checkArray
		// whenever they change the box's state.
		checkBox.setOnCheckedChangeListener(checkChange);
		
		//读取配置
		String dateTime = FileUtil.getPreference(act, String.format(Constant.KLastUpdateKeyFormat, c.code));
		int textColor = SkinManager.getColor(Constant.skinTextColor);
		float alpha = SkinManager.getFloatValue(Constant.skinAlpha);
		
		leftTextView.setTextColor(textColor);
		middleTextView.setTextColor(textColor);
		imageView.setAlpha(alpha);
		
		leftTextView.setText(c.getName());
		if(dateTime!=null)
			middleTextView.setText(String.format("%s %s", act.getString(R.string.lastUpdate), dateTime)); //最后更新 时间
		else
			middleTextView.setText("");
		//newCount
		if(c.code > 0 && the.categoryNewCountMap.indexOfKey(c.code)>=0){
			int count = the.categoryNewCountMap.get(c.code);
			badgeView.setText(count>99?"99+":""+count);
			badgeView.setVisibility(View.VISIBLE);
		} else
			badgeView.setVisibility(View.INVISIBLE);
		
		if( c.code < 0 ){
			leftTextView.setTextSize(16);
			// The bold header style is applied through the row's TextPaint, and the else branch
			// turns it off again because rows are recycled.
			p.setFakeBoldText(true);
			leftTextView.setGravity(Gravity.BOTTOM);
			
			imageView.setVisibility(View.INVISIBLE);
			checkBox.setVisibility(View.GONE);
			checkBox.setChecked(false);
		}else{
			leftTextView.setTextSize(17);
			p.setFakeBoldText(false);
			leftTextView.setGravity(Gravity.CENTER_VERTICAL);

			if(checkable){
				imageView.setVisibility(View.GONE);
				checkBox.setVisibility(View.VISIBLE);
				Boolean isTrue = checkArray[position];
				checkBox.setChecked(isTrue!=null ? isTrue : false);
			} else{
				imageView.setVisibility(View.VISIBLE);
				checkBox.setVisibility(View.GONE);
				checkBox.setChecked(false);
			}
		}

		return rowView;
	}
	
	/**
	 * Toggling the box fires the listener, so a click anywhere on the row updates checkArray just
	 * as tapping the checkbox would.
	 */
	public void onCheckClick(View convertView){
		CheckBox checkBox  = (CheckBox)convertView.findViewById(R.id.checkBox);
		checkBox.setChecked(!checkBox.isChecked());
	}
}
