/*
 * Gives the home screen's segment-and-pager behaviour in fragment form, built inside onCreateView
 * from the fragment's own inflated view. Page changes check a segment and segment checks move the
 * pager, through the same pair of index/id mappings and the same current-item check. Unlike the
 * activity, it has no wide-screen text or padding changes, and it resizes only seg1 to seg0's
 * width. setSkinColor depends on navigationBar and segView, so it needs onCreateView to have run
 * first.
 */
package wwk.read.it;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import info.hoang8f.android.segmented.SegmentedGroup;

import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.HomeFragmentAdapter;
import wwk.read.it.engine.SkinManager;

/**
 * Fragment version of the home screen: three segments (home_seg) and the adapter's three pages.
 */
public class HomeFragment extends BaseSupportFragment 
implements RadioGroup.OnCheckedChangeListener{
	
	private NavigationBar navigationBar;
	private SegmentedGroup segView;
	private ViewPager viewPager;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base class inflates main_home, and all lookups go through the returned view.
		View view = this.onCustomCreateView(inflater, container, R.layout.main_home);
		
		navigationBar = (NavigationBar) view
				.findViewById(R.id.navBar);
		
		View titleView = navigationBar.setTitleView(R.layout.home_seg);
		segView = (SegmentedGroup) titleView
				.findViewById(R.id.home_seg);
		segView.setOnCheckedChangeListener(this);
		
		viewPager = (ViewPager)view.findViewById(R.id.viewPager);
		// The pages are nested inside this fragment, so they are managed by its child fragment
		// manager and follow its lifecycle.
		HomeFragmentAdapter adapter = new HomeFragmentAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
		setViewPagerListener(viewPager);
		
		final View seg0 = titleView.findViewById(R.id.home_seg0);
		final View seg1 = titleView.findViewById(R.id.home_seg1);
		
		// The listener waits for the first layout in which seg0 has a nonzero width, removes
		// itself so it runs only once, and then gives seg1 that width.
		seg0.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					// The API-16 call below only runs behind the SDK_INT check, which is why the
					// NewApi warning is suppressed.
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						int width = seg0.getWidth();
						if (width > 0) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								seg0.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								seg0.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
							seg1.getLayoutParams().width = width;
						}
					}
				});
		
		return view;
	}
	
	@Override
	protected void setSkinColor() {
		super.setSkinColor();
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
	
	private void setViewPagerListener(ViewPager viewPager) {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			// For example, swiping to page 1 checks home_seg1. onCheckedChanged then finds the
			// pager already on page 1 and leaves it alone.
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
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int index = segIndexWithSegId(checkedId);
		if (viewPager.getCurrentItem() != index) {
			viewPager.setCurrentItem(index);
		}
	}
	
	/**
	 * Moving to page 0 fires onPageSelected, which checks seg0.
	 */
	public void switchFirstFragment() {
		if(viewPager.getCurrentItem() != 0) {
			viewPager.setCurrentItem(0);
		}
	}
	
	/**
	 * Index 1 is seg1, index 2 is seg2 and every other index is seg0.
	 */
	private int segIdWithSegIndex(int index) {
		return index == 1 ? R.id.home_seg1 : index == 2 ? R.id.home_seg2 : R.id.home_seg0;
	}
	
	/**
	 * Every id other than home_seg1 and home_seg2 maps to page 0.
	 */
	private int segIndexWithSegId(int segId) {
		return segId == R.id.home_seg1 ? 1 : segId == R.id.home_seg2 ? 2 : 0;
	}
}
