/*
 * Runs a word-cloud page in a WebView for two tabs, the hot search words and the user's own search
 * history, and passes taps back to the host through HotWordsAdapterInterface. Once the page has
 * loaded, the hot words are read from a text file and the history from a serialized list, the
 * current tab is drawn and a refresh of the hot words is requested. The page speaks back through
 * custom URL schemes caught in shouldOverrideUrlLoading, while Java draws the words by sending a
 * javascript: URL through the WeakHandler. tabIndex is shared state: 0 is the hot tab, 1 the
 * history tab, and it decides what each refresh redraws. reset must be called to unregister the
 * handler from NotificationCenter.
 */
package wwk.read.it.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.FileUtil;
import wwk.common.util.StringUtil;
import wwk.read.it.ArticleFragment;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

public class HotWordsAdapter implements HandlerInterface {

	/**
	 * Implemented by the host to run a search for a word tapped in the cloud.
	 */
	public interface HotWordsAdapterInterface {
		public void onHotWordsAdapterSelectWord(String word);
	}
	
	private static final String KHotWords = "hotWords";
	
	private static final String KHotWordsTxt = "hotWords.txt";
	private static final String KHisWordsLst = "hisWords.lst";
	
	private Activity activity;
	private WebView webView;
	private WeakHandler handler;
	
	private String[] hotWordsArray;
	private List<String> hisWordsArray;
	private int tabIndex;
	
	private HotWordsAdapterInterface hotWordsAdapterInterface;
	
	/**
	 * Links in the page carry commands: hotword: holds a URL-encoded word that was tapped,
	 * tabindex: a tab number, and tabtitle: a URL-encoded tab title.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ( url.startsWith("hotword:") ) {
				String wordParam = url.replace("hotword:", "");
				String word = StringUtil.urlDecode(wordParam, "utf-8");
				
				if ( hotWordsAdapterInterface != null ) {
					hotWordsAdapterInterface.onHotWordsAdapterSelectWord(word);
				}
			} else if ( url.startsWith("tabindex:") ) {
				String tabParam = url.replace("tabindex:", "");
				tabIndex = Integer.valueOf(tabParam);

				if ( tabIndex == 0 ) {
					showHotWords();
				} else if ( tabIndex == 1 ) {
					showHisWords();
				}
			} else if ( url.startsWith("tabtitle:") ) {
				String tabParam = url.replace("tabtitle:", "");
				String tabTitle = StringUtil.urlDecode(tabParam, "utf-8");
				
				// Only the exact title 热门搜索 picks the hot tab; any other title picks history.
				tabIndex = tabTitle.equals("热门搜索") ? 0 : 1;
				
				if ( tabIndex == 0 ) {
					showHotWords();
				} else if ( tabIndex == 1 ) {
					showHisWords();
				}
			}
			// Returning true for every URL keeps the WebView from navigating anywhere, so the page
			// only ever sends commands.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {  
            super.onPageFinished(view, url); 
            
            // The word files are read only after the page is loaded, because showWords calls a
            // script function that the page defines.
            readHotWords();
            readHisWords();
            
            if ( tabIndex == 0 ) {
            	showHotWords();
            }
            
            // The hot words are drawn from the local file first and then refreshed from the
            // server.
            requestHotWords();
        }
        
        @Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {  
        } 
	};
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return true;
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
		}
	};
	
	public HotWordsAdapter(Activity activity, WebView webView, HotWordsAdapterInterface hotWordsAdapterInterface) {
		this.hotWordsAdapterInterface = hotWordsAdapterInterface;
		this.activity = activity;
		this.webView = webView;
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		WebSettings webSettings = webView.getSettings();
		// Uses cached content when it is present and only goes to the network otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		
		handler = new WeakHandler(this);
		// Registering with the default notification name lets handleMessage receive app-wide
		// messages such as SearchHisCleared; reset undoes this.
		NotificationCenter.defaultCenter().addHandlerWithDefaultNotificationName(handler);
	}
	
	public void initLoadHtml() {
		String loadScript = ArticleFragment.loadTemplate(activity, "wordCloud.html", null);

		// The base URL points at the app's files directory so that relative paths in the template
		// resolve to files stored there.
		String asset = "file://" + FileUtil.getFilePathNameInFilesDir(null);
		
		webView.loadDataWithBaseURL(asset, loadScript, "text/html", "utf-8", null);
	}
	
	private void requestHotWords() {
		final TheApplication theApp = (TheApplication)activity.getApplication();
		
		RequestManager.requestResource(activity, theApp.appData, KHotWords, new HttpResponseInterface() {
			@Override
            public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
				byte[] bytes = responseData.bytes;
				if ( bytes != null ) {
					// The server bytes are stored by processConfigData, and the hot words are then
					// read back from the text file, so the file is their only source.
					theApp.processConfigData(bytes);
					
					readHotWords();
					
		            if ( tabIndex == 0 ) {
		            	showHotWords();
		            }					
				}
			}
		});		
	}
	
	public void readHotWords() {
		hotWordsArray = readWords(KHotWordsTxt);
	}
	
	public void readHisWords() {
		String filePathName = FileUtil.getFilePathNameInFilesDir(KHisWordsLst);
		// The list is stored as a serialized Java object; the cast takes whatever object the file
		// holds.
		hisWordsArray = (List<String>) FileUtil.readObject(filePathName);
	}	
	
	public void showHotWords() {
		showWords(hotWordsArray);
	}
	
	public void showHisWords() {
		// A null history is passed on as null, which draws an empty cloud.
		String[] words = hisWordsArray == null ? null : hisWordsArray.toArray(new String[hisWordsArray.size()]);
		
		showWords(words);
	}

	/**
	 * Moves the word to the front of the history, removing any earlier copy so each word appears
	 * once, then saves the whole list and redraws it if the history tab is showing.
	 */
	public void addHisWord(String word) {
		if ( hisWordsArray == null ) {
			hisWordsArray = new ArrayList<String>();
		}
		
		hisWordsArray.remove(word);
		hisWordsArray.add(0, word);
		
		FileUtil.writeObject(FileUtil.getFilePathNameInFilesDir(KHisWordsLst), hisWordsArray);
		
		if ( tabIndex == 1 ) {
			showHisWords();
		}
	}
	
	/**
	 * Static, so history can be cleared without an adapter; it deletes only the file and leaves
	 * any list already loaded in memory unchanged.
	 */
	public static void removeAllHisWordsRecord() {
		FileUtil.delete(FileUtil.getFilePathNameInFilesDir(KHisWordsLst));
	}
	
	/**
	 * Splits the file into one word per line: it tries CRLF first and falls back to LF when that
	 * gives one piece or fewer, so "a\nb" becomes [a, b]. A missing or empty file returns null.
	 */
	public String[] readWords(String filename) {
		if ( FileUtil.isFileExistsInFilesDir(filename) ) {
			String words = FileUtil.readStringFromFiles(filename, "utf-8");
			if ( words != null && words.length() > 0 ) {
				String[] array = words.split("\r\n");
				if ( array.length <= 1 ) {
					array = words.split("\n");
				}
				return array;
			}
		}
		
		return null;		
	}
	
	private void showWords(String[] words) {
		// Words are joined with commas and the trailing comma is removed, so [a, b] becomes "a,b"
		// and the page gets the single call showWordCloud('a,b').
		StringBuffer buffer = new StringBuffer();
		if (words != null && words.length > 0) {
			for (String word : words) {
				// escape so the word stays inside the single-quoted script argument
				buffer.append(word == null ? null : word.replace("\\", "\\\\").replace("'", "\\'"));
				buffer.append(",");
			}
			buffer.delete(buffer.length() - 1, buffer.length());
		}
		
		String script = String.format("javascript:showWordCloud('%s');", buffer.toString());
		
		// The script is sent through the handler instead of being loaded directly, so loadUrl runs
		// where the handler processes its messages.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = script;
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Returns hot words that contain the keyword, ignoring case, but not the keyword itself and
	 * not any word in excludeList. The search stops once nAdditional words are found if
	 * nAdditional is positive; zero or less means no limit. Searching "ja" over [Java, ja, Jazz]
	 * gives [Java, Jazz].
	 */
	public List<String> getFilteredList(String keyword, List excludeList, int nAdditional) {
		List<String> list = new ArrayList<String>();
		
		if ( hotWordsArray != null && !TextUtils.isEmpty(keyword) ) {
			keyword = keyword.toLowerCase();
			
			for ( String s : hotWordsArray ) {
				if ( s.toLowerCase().indexOf(keyword) >= 0 && !keyword.equalsIgnoreCase(s) &&
						(excludeList == null || (!excludeList.contains(s))) ) {
					list.add(s);
					if ( nAdditional > 0 && list.size() >= nAdditional ) {
						break;
					}
				}
			}
		}
		
		return list;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			String script = (String)msg.obj;
			webView.loadUrl(script);
			break;
		// History was cleared elsewhere, so the in-memory list is dropped and the history tab is
		// drawn empty.
		case MessageType.SearchHisCleared:
			hisWordsArray = null;
			this.showHisWords();
			break;
		default:
			break;
		}
	}
	
	public void reset() {
		NotificationCenter.defaultCenter().removeHandler(handler);
	}
}
