/*
 * Text view styled entirely in code as a badge: a red background with 10 dp rounded corners, white
 * centred text, and 5 dp padding at the sides but none above or below, all sizes converted through
 * LayoutUtil.dip2px.
 */
package wwk.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import wwk.common.util.LayoutUtil;

/**
 * Small red count badge with white text.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(LayoutUtil.dip2px(context, 10));
		setBackground(background);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		int padding = LayoutUtil.dip2px(context, 5);
		setPadding(padding, 0, padding, 0);
	}
}
