// Host stand-in (test scope): a WebView that, like the system's, reports each page it loads as
// finished to its WebViewClient; it keeps every URL and page it was given, for the tests to read.
package wwk.read.it;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/** Every page (data given with a base URL) and every URL (javascript: ones included), in order. */
	public final List<String> loaded = new ArrayList<>();
	@RealObject WebView real;

	@Implementation
	@Override
	protected void loadUrl(String url) {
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
		new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
	}
}
