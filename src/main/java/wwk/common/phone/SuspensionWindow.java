/*
 * Shows one floating text label over other apps as a system overlay, and removes it again. Each
 * showText call first hides any label it is showing. It then adds a new TextView, white on black
 * or on the given drawable, through the application's window manager. The layout params are built
 * on the first call and reused. hide removes the current view and forgets it, so a second hide
 * does nothing.
 */
package wwk.common.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

/**
 * 电话悬浮窗口<br>
 */
public class SuspensionWindow {
	private WindowManager windowManager;
	private LayoutParams params;
	private TextView textView;

	/**
	 * 显示字符串<br>
	 * 
	 * @param context
	 *            上下文
	 * @param text
	 *            显示的字符串
	 * @param drawable
	 *            背景
	 */
	@SuppressLint("NewApi")
	public void showText(Context context, String text, Drawable drawable) {

		hide();

		windowManager = (WindowManager) context.getApplicationContext().getSystemService(
				Context.WINDOW_SERVICE);

		if (params == null) {
			params = new LayoutParams();
			// A system overlay window needs the overlay-window permission to be added.
			params.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
			params.flags = LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_NOT_TOUCH_MODAL;
			params.width = LayoutParams.WRAP_CONTENT;
			params.height = LayoutParams.WRAP_CONTENT;
			params.format = PixelFormat.RGBA_8888;

			// verticalMargin is a fraction of the screen height, so 0.07 shifts the label by 7% of
			// it.
			params.verticalMargin = (float) 0.07;
		}

		textView = new TextView(context);
		if (drawable != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				textView.setBackground(drawable);
			} else {
				textView.setBackgroundDrawable(drawable);
			}
		} else {
			textView.setBackgroundColor(Color.BLACK);
		}
		textView.setTextColor(Color.WHITE);
		textView.setText(text);

		windowManager.addView(textView, params);
	}

	/**
	 * 隐藏
	 */
	public void hide() {
		if (windowManager != null) {
			if (textView != null) {
				// removeViewImmediate detaches at once, so the old label is gone before showText
				// adds the new one.
				windowManager.removeViewImmediate(textView);
			}
		}

		windowManager = null;
		textView = null;
	}
}
