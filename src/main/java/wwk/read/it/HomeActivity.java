/*
 * Shows a three-page ViewPager under a navigation bar whose title view is a segmented control, and
 * keeps the checked segment and the current page in step in both directions. A page change checks
 * the matching segment through segIdWithSegIndex, and checking a segment moves the pager through
 * segIndexWithSegId. The current-item check skips setCurrentItem when the pager is already on that
 * page, so a segment checked from onPageSelected does not move the pager again. Skin colours are
 * applied once onCreate has set up the views, and again on each skin change.
 */
package wwk.read.it;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import info.hoang8f.android.segmented.SegmentedGroup;

import wwk.common.util.LayoutUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.HomeFragmentAdapter;
import wwk.read.it.engine.SkinManager;

public class HomeActivity extends BaseFragmentActivity 
implements RadioGroup.OnCheckedChangeListener{
	
	private NavigationBar navigationBar;
	private SegmentedGroup segView;
	private ViewPager viewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);
		
		navigationBar = (NavigationBar) this
				.findViewById(R.id.navBar);
		
		// setTitleView returns the inflated title layout, so the segmented group and its buttons
		// are looked up inside it rather than in the activity content.
		View titleView = navigationBar.setTitleView(R.layout.home_seg);
		segView = (SegmentedGroup) titleView
				.findViewById(R.id.home_seg);
		segView.setOnCheckedChangeListener(this);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		HomeFragmentAdapter adapter = new HomeFragmentAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		setViewPagerListener(viewPager);
		
		final RadioButton seg0 = (RadioButton) titleView
				.findViewById(R.id.home_seg0);
		final RadioButton seg1 = (RadioButton) titleView
				.findViewById(R.id.home_seg1);
		final RadioButton seg2 = (RadioButton) titleView
				.findViewById(R.id.home_seg2);
		
		DisplayMetrics metrics = SysUtil.getDisplayMetrics(this);
		// The width is in raw pixels, so on screens wider than 480 px each segment gets 15 sp
		// text, horizontal padding of 10 dip converted to pixels, and vertical padding of 5 raw
		// pixels.
		if (metrics.widthPixels > 480) {
			int paddingH = LayoutUtil.dip2px(this, 10);
			seg0.setTextSize(15);
			seg1.setTextSize(15);
			seg2.setTextSize(15);
			seg0.setPadding(paddingH, 5, paddingH, 5);
			seg1.setPadding(paddingH, 5, paddingH, 5);
			seg2.setPadding(paddingH, 5, paddingH, 5);
		}
		
		// seg0 has width 0 until it is measured, so the listener waits for a layout pass with a
		// nonzero width. It then removes itself so it runs only once, and copies that width to
		// seg1 and seg2 so all three segments match.
		seg0.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					public void onGlobalLayout() {
						int width = seg0.getWidth();
						if (width > 0) {
							// removeOnGlobalLayoutListener only exists from API 16 (Jelly Bean);
							// older devices use the deprecated removeGlobalOnLayoutListener.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								seg0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								seg0.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							seg1.getLayoutParams().width = width;
							seg2.getLayoutParams().width = width;
						}
					}
				});
		// This must come last because setSkinColor uses navigationBar and segView, which are null
		// until the lines above assign them.
		setSkinColor();
	}
	
	@Override
	protected void setSkinColor() {
		super.setSkinColor();
		// The navigation bar background and the segment transparency both come from the current
		// skin, looked up by key.
		int navBgColor = SkinManager.getColor("navBgColor");
		float alpha = SkinManager.getFloatValue("alpha");
		
		this.navigationBar.setBackgroundColor(navBgColor);
		this.segView.setAlpha(alpha);
	}
	
	@Override
	protected void onSkinChanged() {
		setSkinColor();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Only onPageSelected does anything; it runs for swipes and for setCurrentItem calls alike.
	 */
	private void setViewPagerListener(ViewPager viewPager) {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {
				int segId = segIdWithSegIndex(position);
				segView.check(segId);
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	/**
	 * For example, checking home_seg2 gives index 2. If the pager is already on page 2, for
	 * instance because onPageSelected made that check, no call is made.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = segIndexWithSegId(checkedId);
		if (viewPager.getCurrentItem() != index) {
			viewPager.setCurrentItem(index);
		}
	}
	
	/**
	 * Moving to page 0 fires onPageSelected, which checks seg0 as well.
	 */
	public void switchFirstFragment() {
		if(viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
	}
	
	/**
	 * Any index other than 1 or 2, such as 3 or -1, falls to seg0.
	 */
	private int segIdWithSegIndex(int index) {
		int segId;
		switch(index) {
		case 1:
			segId = R.id.home_seg1;
			break;
		case 2:
			segId = R.id.home_seg2;
			break;
		default:
			segId = R.id.home_seg0;
		}
		return segId;
	}
	
	/**
	 * Any id that is not seg1 or seg2 maps to page 0.
	 */
	private int segIndexWithSegId(int segId) {
		int index;
		if (segId == R.id.home_seg1) {
			index = 1;
		} else if (segId == R.id.home_seg2) {
			index = 2;
		} else {
			index = 0;
		}
		return index;
	}
}
