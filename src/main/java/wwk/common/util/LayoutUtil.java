/*
 * Builds Android views and layout parameters in code, and restyles the tabs of a TabHost.
 * Containers are created either with the params the caller passes or with cached ones. The four
 * no-argument ViewGroup param getters create one object on their first call and hand that same
 * instance to every later caller, so editing a returned object changes it for every view holding
 * it. The TabHost helpers expect the host's first child to be a LinearLayout that holds the
 * TabWidget. They walk the widget's current children, so they must run after the tabs are added.
 * The dip and sp converters round to the nearest whole unit.
 */
package wwk.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import wwk.common.image.ImageFactory;

/**
 * 布局工具库
 *
 */
public class LayoutUtil {

	/**
	 * Inflates with no parent, so no parent supplies layout params and the returned view is
	 * unattached; the caller must add it to a container.
	 */
	public static View getInflaterLayout(Context context, int layoutId) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(layoutId, null, false);
	}

	public static LinearLayout getLinearLayoutVertical(Context context, ViewGroup.LayoutParams params) {
		return getLinearLayout(context, LinearLayout.VERTICAL, params);
	}

	public static RelativeLayout getRelativeLayout(Context context, ViewGroup.LayoutParams params) {
		RelativeLayout config = new RelativeLayout(context);
		config.setLayoutParams(params);
		return config;
	}

	/**
	 * Replaces the CENTER_HORIZONTAL gravity set by getLinearLayout with CENTER, so children are
	 * centred on both axes.
	 */
	public static LinearLayout getLinearLayoutHorizontal(Context context, ViewGroup.LayoutParams params) {
		LinearLayout config = getLinearLayout(context, LinearLayout.HORIZONTAL, params);
		config.setGravity(Gravity.CENTER);
		return config;
	}

	/**
	 * Children are centred horizontally. params is attached as given, so passing one of the cached
	 * params makes this layout share that object with other views.
	 */
	public static LinearLayout getLinearLayout(Context context, int orientation, ViewGroup.LayoutParams params) {
		LinearLayout config = new LinearLayout(context);
		config.setOrientation(orientation);
		config.setGravity(Gravity.CENTER_HORIZONTAL);
		config.setLayoutParams(params);
		return config;
	}

	public static TableLayout getTableLayout(Context context) {
		return new TableLayout(context);
	}

	public static ViewGroup.LayoutParams getLayoutParams(int width, int height) {
		return new ViewGroup.LayoutParams(width, height);
	}

	/**
	 * Created on the first call of the getter below and returned to every caller afterwards, like
	 * the three cached params that follow.
	 */
	private static ViewGroup.LayoutParams layoutParamsWrapContent;

	public static ViewGroup.LayoutParams getLayoutParamsWrapContent() {
		if (layoutParamsWrapContent == null) {
			layoutParamsWrapContent = getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return layoutParamsWrapContent;
	}

	private static ViewGroup.LayoutParams layoutParamsFillParent;

	public static ViewGroup.LayoutParams getLayoutParamsFillParent() {
		if (layoutParamsFillParent == null) {
			layoutParamsFillParent = getLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
		return layoutParamsFillParent;
	}

	private static ViewGroup.LayoutParams layoutParamsWrapContentFillParent;

	public static ViewGroup.LayoutParams getLayoutParamsWrapContentFillParent() {
		if (layoutParamsWrapContentFillParent == null) {
			layoutParamsWrapContentFillParent = getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		}
		return layoutParamsWrapContentFillParent;
	}

	private static ViewGroup.LayoutParams layoutParamsFillParentWrapContent;

	public static ViewGroup.LayoutParams getLayoutParamsFillParentWrapContent() {
		if (layoutParamsFillParentWrapContent == null) {
			layoutParamsFillParentWrapContent = getLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return layoutParamsFillParentWrapContent;
	}

	/**
	 * Unlike the ViewGroup getters above, each LinearLayout getter returns a new object, so a
	 * caller may set weight or margins without affecting other views.
	 */
	public static LinearLayout.LayoutParams getLinearLayoutParams(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	public static LinearLayout.LayoutParams getLinearLayoutLayoutParamsWrapContent() {
		return getLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public static LinearLayout.LayoutParams getLinearLayoutLayoutParamsFillParent() {
		return getLinearLayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	public static LinearLayout.LayoutParams getLinearLayoutParamsWrapContentFillParent() {
		return getLinearLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	public static LinearLayout.LayoutParams getLinearLayoutLayoutParamsFillParentWrapContent() {
		return getLinearLayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	public static ViewGroup getScrollView(Context context, ViewGroup.LayoutParams params) {
		ScrollView config = new ScrollView(context);
		config.setLayoutParams(params);
		return config;
	}

	public static HorizontalScrollView getHScrollView(Context context, ViewGroup.LayoutParams params) {
		HorizontalScrollView config = new HorizontalScrollView(context);
		config.setLayoutParams(params);
		return config;
	}

	/**
	 * Uses the shared fill-parent params instance rather than a new one.
	 */
	public static FrameLayout getFrameLayout(Context context) {
		FrameLayout config = new FrameLayout(context);
		config.setLayoutParams(LayoutUtil.getLayoutParamsFillParent());
		return config;
	}

	/**
	 * Sizes every tab to the selected background, clears horizontal margins, turns titles black
	 * and, through reflection, replaces the widget's strip drawables with resId and resId2.
	 * ImageFactory supplies the normal background as entry 0 and the selected one as entry 1; if
	 * either is null, the tabs are left untouched. Each tab's params must be
	 * LinearLayout.LayoutParams and each tab must hold a TextView with id android.R.id.title, or
	 * the cast or the setTextColor call fails.
	 */
	public static void setCustomTabWidgetStyle(TabHost tabHost, int windowWidth, int itemCount, int edgeSr, int selectSr, int selectLeft, int selectRight, int peripherySr, int peripheryLeft, int peripheryRight, int resId, int resId2) {
		Context context = tabHost.getContext();
		Drawable[] drawables = ImageFactory.createTabBackgroundDrawableArray(windowWidth, itemCount, context, edgeSr, selectSr, selectLeft, selectRight, peripherySr, peripheryLeft, peripheryRight);
		Drawable tabBg = drawables[0];
		Drawable tabSelectedBg = drawables[1];
		if (tabSelectedBg == null || tabBg == null)
			return;

		TabWidget tabWidget = tabHost.getTabWidget();

		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			// Width and height are written into the tab's existing params object. Because every
			// tab takes the selected drawable's intrinsic size, the normal and selected
			// backgrounds are expected to be the same size.
			tabWidget.getChildAt(i).getLayoutParams().height = tabSelectedBg.getIntrinsicHeight();
			tabWidget.getChildAt(i).getLayoutParams().width = tabSelectedBg.getIntrinsicWidth();
			LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) tabWidget.getChildAt(i).getLayoutParams();
			firstParams.leftMargin = 0;
			firstParams.rightMargin = 0;
			TextView title = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			title.setTextColor(context.getResources().getColorStateList(android.R.color.black));

			// The reflection runs inside the per-tab loop, so the same two widget fields are set
			// once for each tab.
			try {

				Field mBottomLeft;
				Field mBottomRight;
				// The strip fields are private to TabWidget, and their names differ between
				// releases; they are chosen here by the SDK level (2.2 is FROYO). A missing field
				// throws and is caught below, so the strips stay as they were while the tab
				// backgrounds are still set.
				int osver = Build.VERSION.SDK_INT;
				if (osver < Build.VERSION_CODES.FROYO) {
					mBottomLeft = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
					mBottomRight = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
				} else if (osver >= Build.VERSION_CODES.FROYO) {
					mBottomLeft = tabWidget.getClass().getDeclaredField("mLeftStrip");
					mBottomRight = tabWidget.getClass().getDeclaredField("mRightStrip");
				} else {
					mBottomLeft = null;
					mBottomRight = null;
				}
				if (mBottomLeft != null) {
					// setAccessible lifts the private access check so that set() can write the
					// field.
					if (!mBottomLeft.isAccessible()) {
						mBottomLeft.setAccessible(true);
					}

					mBottomLeft.set(tabWidget, context.getResources().getDrawable(resId));
				}
				if (mBottomRight != null) {
					if (!mBottomRight.isAccessible()) {
						mBottomRight.setAccessible(true);
					}

					mBottomRight.set(tabWidget, context.getResources().getDrawable(resId2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			View v = tabWidget.getChildAt(i);
			// Only the tab that is current at call time gets the selected drawable; after the
			// current tab changes, changeTabWidgetFocusBackground moves it.
			if (tabHost.getCurrentTab() == i) {
				v.setBackgroundDrawable(tabSelectedBg);
			} else {
				v.setBackgroundDrawable(tabBg);
			}
		}
	}

	/**
	 * Every tab shares one background and takes its intrinsic height, while widths are left as
	 * they are. The current tab is marked by disabling it rather than by a different drawable, so
	 * it stops taking clicks and a state-aware drawable can draw it differently.
	 */
	public static void setCustomTabWidgetStyle(TabHost tabHost, Drawable tabBg) {

		Context context = tabHost.getContext();

		TabWidget tabWidget = tabHost.getTabWidget();

		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = tabBg.getIntrinsicHeight();

			TextView title = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			title.setTextColor(context.getResources().getColorStateList(android.R.color.black));

			View v = tabWidget.getChildAt(i);
			v.setBackgroundDrawable(tabBg);
			if (tabHost.getCurrentTab() == i) {
				v.setEnabled(false);
			} else {
				v.setEnabled(true);
			}
		}
	}

	/**
	 * Drawables are compared by identity, and the first tab whose background differs from the
	 * current tab's swaps with it. Example with tabs 0 to 2, where the selection moves from tab 0
	 * to tab 2: current is tab 2's normal drawable, tab 0 is the first tab that differs, so tab 0
	 * gets the normal drawable and tab 2 gets the selected one. The loop stops after one swap.
	 */
	public static void changeTabWidgetFocusBackground(TabHost tabHost) {
		TabWidget tabWidget = tabHost.getTabWidget();
		Drawable current = tabWidget.getChildAt(tabHost.getCurrentTab()).getBackground();
		int count = tabWidget.getChildCount();
		for (int i = 0; i < count; i++) {
			Drawable bg = tabWidget.getChildAt(i).getBackground();
			if (bg != current) {
				tabWidget.getChildAt(i).setBackgroundDrawable(current);
				tabWidget.getChildAt(tabHost.getCurrentTab()).setBackgroundDrawable(bg);
				break;
			}
		}
	}

	/**
	 * Puts the TabWidget last in the host's first child when align is true, otherwise first; with
	 * a vertical container this places the tabs below or above the content. That child must be a
	 * LinearLayout that directly holds the widget.
	 */
	public static void setTabWidgetLayoutAlignParentBottom(TabHost tabHost, boolean align) {
		LinearLayout container = (LinearLayout) tabHost.getChildAt(0);
		final TabWidget widget = tabHost.getTabWidget();
		// The widget must leave its parent before it is added again, because a view that still has
		// a parent cannot be added to a ViewGroup.
		container.removeView(widget);
		if (align) {
			container.addView(widget);
		} else {
			container.addView(widget, 0);
		}
	}

	/**
	 * The tab indicator at index must be a RelativeLayout, or the cast fails. view is added on top
	 * of the indicator's existing children and centred.
	 */
	public static void setTabWidgetView(TabHost tabHost, int index, View view) {
		RelativeLayout rl = (RelativeLayout) tabHost.getTabWidget().getChildAt(index);
		rl.setGravity(Gravity.CENTER);
		rl.addView(view);
	}

	/**
	 * A height of 0 leaves the image height at WRAP_CONTENT.
	 */
	public static View createImageTextView(Context context, String text, int resId, int orientation, boolean isImageFirst) {
		return createImageTextView(context, text, resId, orientation, isImageFirst, 0);
	}

	/**
	 * Builds a centred LinearLayout that holds an ImageView of resId and a single-line black
	 * label, in the order isImageFirst gives. height limits the image only in a vertical layout
	 * with the image first; every other arrangement ignores it.
	 */
	public static View createImageTextView(Context context, String text, int resId, int orientation, boolean isImageFirst, int height) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(orientation);
		ll.setLayoutParams(LayoutUtil.getLayoutParamsFillParent());
		ll.setGravity(Gravity.CENTER);

		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setSingleLine(true);
		label.setText(text);
		label.setTextColor(Color.BLACK);
		ImageView img = new ImageView(context);
		img.setImageResource(resId);
		if (orientation == LinearLayout.VERTICAL) {
			if (isImageFirst) {
				int labelHeight;
				int h = ViewGroup.LayoutParams.WRAP_CONTENT;
				// Room for two label lines is taken out of height. With height 120 and a line
				// height of 20, the image gets 120 - 40 = 80. If height is 0 or not above that, h
				// stays WRAP_CONTENT.
				if (height > 0 && height > (labelHeight = label.getLineHeight() * 2)) {
					h = height - labelHeight;
				}
				ll.addView(img, LayoutUtil.getLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, h));
				ll.addView(label, LayoutUtil.getLayoutParamsFillParentWrapContent());
			}
			else {
				ll.addView(label, LayoutUtil.getLayoutParamsFillParentWrapContent());
				ll.addView(img, LayoutUtil.getLayoutParamsFillParentWrapContent());
			}
		}
		else {
			if (isImageFirst) {
				// In a horizontal row the image wraps its width and fills the height, and the
				// label after it takes a fill-parent width.
				ll.addView(img, LayoutUtil.getLayoutParamsWrapContentFillParent());
				ll.addView(label, LayoutUtil.getLayoutParamsFillParentWrapContent());
			}
			else {
				ll.addView(label, LayoutUtil.getLayoutParamsWrapContentFillParent());
				ll.addView(img, LayoutUtil.getLayoutParamsWrapContentFillParent());
			}
		}

		return ll;
	}

	/**
	 * Wraps the TabWidget in a HorizontalScrollView with its scroll bar hidden and puts the
	 * wrapper where the widget was: index 0 if the widget was the container's first child,
	 * otherwise 1. The host's child 0 must be a LinearLayout.
	 */
	public static void setTabWidgetHorizontalScrollable(TabHost tabHost) {
		LinearLayout container = (LinearLayout) tabHost.getChildAt(0);
		// The slot is read before removeView, because removing the widget shifts the other
		// children.
		int index = container.getChildAt(0) instanceof TabWidget ? 0 : 1;
		final TabWidget widget = tabHost.getTabWidget();
		container.removeView(widget);
		HorizontalScrollView scrollview = getHScrollView(tabHost.getContext(), getLayoutParamsFillParentWrapContent());
		scrollview.setHorizontalScrollBarEnabled( false );
		scrollview.addView(widget);
		container.addView(scrollview, index);
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 11 dip at density 1.5 is 16.5,
	 * plus 0.5 gives 17.0, so the result is 17.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px, rounded the same way: 17 px at density 1.5 is 11.33, plus 0.5 is 11.83,
	 * so the result is 11.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Uses scaledDensity, which includes the user's font size setting, so the result differs from
	 * px2dip when that setting is not the default.
	 */
	public static int px2sp(Context context, float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * The TextView fills the width at a fixed pixel height. The outer LinearLayout gets no params
	 * here, so the parent that adds it supplies default ones.
	 */
	public static View getLinearLayoutTextView(Context context, int height) {
		TextView tv = new TextView(context);
		LinearLayout ll = new LinearLayout(context);
		ll.addView(tv, LayoutUtil.getLinearLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height));
		return ll;
	}

	/**
	 * Returns the window's top-level view as a ViewGroup, so callers can add views that cover the
	 * whole window.
	 */
	public static ViewGroup getDecorView(Activity activity) {
		return (ViewGroup) activity.getWindow().getDecorView();
	}

	public static View createView(Context context, int height) {
		View view = new View(context);
		// Its own params: the cached fill-parent ones are shared by other views.
		ViewGroup.LayoutParams params = getLayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// height is taken in dip and converted to pixels, while the width still fills the parent.
		params.height = dip2px(context, height);
		view.setLayoutParams(params);
		return view;
	}
}
