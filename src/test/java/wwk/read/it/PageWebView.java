// Host stand-in (test scope): a WebView that, like the system's, reports each page it loads as
// finished to its WebViewClient, takes the frame its parent lays out and reports a long press to the
// view; it keeps every URL and page it was given, for the tests to read.
package wwk.read.it;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/** Every page (data given with a base URL) and every URL (javascript: ones included), in order. */
	public final List<String> loaded = new ArrayList<>();
	/**
	 * The WebView this shadow stands behind, injected by Robolectric.
	 */
	@RealObject WebView real;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// The base shadow handles the URL before it is recorded. javascript: URLs are recorded but
		// never enter the history or report a finish.
		super.loadUrl(url);
		loaded.add(url);
		if (url.startsWith("javascript:")) return;
		pushEntryToHistory(url); // pages go into the back/forward history, as the system's WebView keeps it
		finished(url);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		loaded.add(data);
		finished(historyUrl == null ? "about:blank" : historyUrl);
	}

	private void finished(String url) {
		// onPageFinished is posted to the main looper instead of being called inline, so it runs
		// after the load call returns. A WebViewClient must be set by then.
		new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// Runs View's own setFrame, so the web view takes the size its parent lays out.
		return reflector(ViewCode.class, real).setFrame(left, top, right, bottom);
	}

	private final Runnable longPress = () -> real.performLongClick();
	private float downX, downY;

	/** A finger held still for the long-press time is a long press (the page's own touch handling is not run). */
	@Implementation(methodName = "onTouchEvent")
	protected boolean pageTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
			// A down schedules the long press after the system's long-press timeout. Any other
			// action, or a move beyond the touch slop, removes it.
			real.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
		} else if (e.getActionMasked() != MotionEvent.ACTION_MOVE
				|| Math.hypot(e.getX() - downX, e.getY() - downY) > ViewConfiguration.get(real.getContext()).getScaledTouchSlop()) {
			real.removeCallbacks(longPress);
		}
		// Every event counts as handled, so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Implementation(methodName = "performLongClick")
	protected boolean pageLongClick() {
		// Runs View's own performLongClick, which calls the view's long-click listener.
		return reflector(ViewCode.class, real).performLongClick();
	}

	/** The View's own code, which the system's WebView calls back into. */
	@ForType(View.class)
	interface ViewCode {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);

		@Direct
		boolean performLongClick();
	}
}
