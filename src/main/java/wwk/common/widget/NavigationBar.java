/*
 * A title bar that lays out its children by RelativeLayout rules: one centered title view, an
 * optional back or left button at the left, and a row of right-hand views that grows from the
 * right edge leftward. The title slot is found again by its fixed id, so setTitle, setMessage and
 * setTitleView replace or reuse it rather than stacking copies. Right-hand views get ascending ids
 * that rightButtonIdArray records in add order, and each new one is placed LEFT_OF the last. The
 * first right view added therefore ends up at the far right.
 */
package wwk.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import wwk.common.util.LayoutUtil;

public class NavigationBar extends RelativeLayout 
{
	public NavigationBar(Context context)
	{
		super(context);
	}
	public NavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Builds a bar in code with a fixed background color; bars declared in a layout XML come
	 * through the two-argument constructor instead.
	 */
	public static NavigationBar getDefaultNavigationBar(Context context)
	{
		NavigationBar navBar = new NavigationBar(context);
		navBar.setBackgroundColor(0xFF00A0EE);
		return navBar;
	}
	
	/**
	 * Any child carrying this id is treated as the title slot by findViewById in setTitle and
	 * setTitleView.
	 */
	static final int TitleViewID = 1;	
	/**
	 * Right-hand views are numbered from here up, which keeps them clear of the title id 1.
	 */
	static final int RightButtonBaseId = 10000;
	/**
	 * Passed straight to setMargins, so it is a pixel count, not dp.
	 */
	static final int ButtonSpace = 20;  

	// ===================================================
	// Public 
	// ===================================================
		
	public View setTitle(String title)
	{	
		// Reuses the existing title view when it is a TextView; otherwise (first call, or a custom
		// title view) a TextView is created and installed in its place.
		View title_v = findViewById(TitleViewID);
		TextView title_tv = title_v instanceof TextView ? (TextView)title_v : null;
		if (title_tv == null)
		{
			title_tv = new TextView(getContext());
			title_tv.setText("");
			title_tv.setTextColor(Color.WHITE);
			title_tv.setSingleLine();
			title_tv.setEllipsize(TextUtils.TruncateAt.END);
			setTitleView(title_tv);
		}
		
		// Size is set on every call, so a bar that last showed setMessage's 15 goes back to 20 on
		// the next setTitle.
		title_tv.setTextSize(20);
		title_tv.setText(title);

		return title_tv;
	}
	public View setMessage(String message)
	{	
		// The cast holds because setTitle always returns a TextView, creating one if needed.
		TextView tv = (TextView)setTitle(message);
		tv.setTextSize(15);
		return tv;
	}
	public View setTitleView(int layoutId)
	{
		return setTitleView(LayoutUtil.getInflaterLayout(getContext(), layoutId));
	}
	public View setTitleView(View v)
	{
		// Removing the old view first keeps at most one child with TitleViewID, which the lookups
		// depend on.
		View title_tv = findViewById(TitleViewID);
		if (title_tv != null)
		{
			this.removeView(title_tv);
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT); 
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 40 dp on each side keeps the centered title off the side buttons; a long text title
		// ellipsizes at its end instead.
		int space = LayoutUtil.dip2px(getContext(), 40);
		params.setMargins(space, 0, space, 0);
		v.setLayoutParams(params);
		v.setId(TitleViewID);
		addView(v);
		return v;
	}
	public View setBackButton(int layoutId, final Activity activity)
	{
		View vv = LayoutUtil.getInflaterLayout(getContext(), layoutId);
		// Added before its params are read so the view carries layout params from this bar; the
		// 10-pixel left margin is then set on that object.
		this.addView(vv);
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams)vv.getLayoutParams();
		params.setMargins(10, 0, 0, 0);
		
		vv.setOnClickListener(new OnClickListener()	
		{
			@Override
			public void onClick(View v)
			{
				// Hands the click to the activity's own back handling rather than finishing it
				// directly.
				activity.onBackPressed();
			}
		});	
		return vv;
	}
	public View setLeftButton(int layoutId)
	{
		View vv = LayoutUtil.getInflaterLayout(getContext(), layoutId);
		this.addView(vv);
		RelativeLayout.LayoutParams params = 
				(RelativeLayout.LayoutParams)vv.getLayoutParams();
		params.setMargins(10, 0, 0, 0);	
		return vv;
	}
	/**
	 * Created on first use; holds the ids of right-hand views in the order they were added.
	 */
	private ArrayList<Integer> rightButtonIdArray = null;
	public View addRightButton(int layoutId)
	{
		View vv = LayoutUtil.getInflaterLayout(getContext(), layoutId);
		return addRightView(vv);
	}
	public View addRightButtonDrawable(int resId)
	{		
		ImageButton button = new ImageButton(getContext());
		button.setLayoutParams(LayoutUtil.getLayoutParamsWrapContent());
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setImageResource(resId);
		
		return addRightView(button);
	}
	/**
	 * Example: the first call has n = 0, so the view aligns to the parent's right and gets id
	 * 10000; the second has n = 1, goes LEFT_OF 10000 and gets 10001.
	 */
	public View addRightView(View v)
	{
		addView(v);
		LayoutParams params = 
				(LayoutParams)v.getLayoutParams();
		// Pixel gap of 20 on the right side of every right-hand view, including the first one
		// against the bar edge.
		params.setMargins(0, 0, ButtonSpace, 0);	
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// place left of the previously added right button
		if (rightButtonIdArray == null)
			rightButtonIdArray = new ArrayList<Integer>();
		int n = rightButtonIdArray.size();
		if (n == 0)
		{
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else
		{
			Integer preId = rightButtonIdArray.get(n-1);
			params.addRule(RelativeLayout.LEFT_OF, preId);
		}
				
		// save id 
		n += RightButtonBaseId;
		v.setId(n);
		rightButtonIdArray.add(n);
			
		return v;
	}
}
