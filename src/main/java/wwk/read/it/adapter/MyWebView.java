/*
 * WebView that registers itself as the JavaScript object "theWeb" and wraps every text-selection
 * action mode, so custom menu items can be added and the system callback can be dropped. Clicking
 * an item stores its ID and runs a script that passes the current selection back to
 * onSelectedText. onSelectedText forwards the stored ID and the text to myWebViewInterface. Scroll
 * changes are passed on to scrollChangedCallback.
 */
package wwk.read.it.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MyWebView extends WebView {
	/**
	 * When true, both startActionMode overloads pass a null inner callback, so only the
	 * customActionMeuRes items appear.
	 */
	public boolean hideSystemActions;

	/**
	 * Menu resource inflated into each selection mode; 0 or less adds no items.
	 */
	public int customActionMeuRes;

	/**
	 * Adds the custom menu and delegates to the wrapped callback; with a null callback, create and
	 * prepare return true so the selection mode still starts.
	 */
	class CustomizedSelectActionModeCallback implements ActionMode.Callback {
		private ActionMode.Callback callback;

		public CustomizedSelectActionModeCallback(ActionMode.Callback callback) {
			this.callback = callback;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			if (customActionMeuRes > 0) {
				mode.getMenuInflater().inflate(customActionMeuRes, menu);
			}
			if (callback == null) {
				return true;
			}
			return callback.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The ID is stored first because the selected text only comes back later through
			// onSelectedText, which reads menuItemId.
			menuItemId = item.getItemId();
			String js = "javascript:window.theWeb.onSelectedText(window.getSelection().toString());";
			MyWebView.this.loadUrl(js);
			mode.finish();
			if (callback != null) {
				return callback.onActionItemClicked(mode, item);
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if (callback != null) {
				callback.onDestroyActionMode(mode);
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (callback == null) {
				return true;
			}
			return callback.onPrepareActionMode(mode, menu);
		}
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The name must match window.theWeb in the script that onActionItemClicked loads.
		addJavascriptInterface(MyWebView.this, "theWeb");
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedCallback != null) {
			scrollChangedCallback.onMyWebViewScrollChanged(l, t);
		}
	}

	@Override
	public ActionMode startActionMode(ActionMode.Callback callback) {
		return super.startActionMode(new CustomizedSelectActionModeCallback(hideSystemActions ? null : callback));
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public ActionMode startActionMode(ActionMode.Callback callback, int type) {
		return super.startActionMode(new CustomizedSelectActionModeCallback(hideSystemActions ? null : callback), type);
	}

	private int menuItemId;

	@JavascriptInterface
	public void onSelectedText(String text) {
		if (myWebViewInterface != null) {
			// menuItemId is 0 until a custom item has been clicked and is not reset afterwards.
			// Empty or null selections are not forwarded.
			if (menuItemId > 0) {
				if (text != null && text.length() > 0) {
					myWebViewInterface.onWebViewActionClicked(menuItemId, text);
				}
			}
		}
	}

	@Override
	public boolean performClick() {
		// Runs the normal click handling but always reports false.
		super.performClick();
		return false;
	}

	public MyWebViewInterface myWebViewInterface;

	public MyWebViewScrollChangedCallback scrollChangedCallback;

	public interface MyWebViewScrollChangedCallback {
		public void onMyWebViewScrollChanged(int x, int y);
	}
}
