/*
 * Shows one user's comments as HTML in a WebView, built from templates and filled from a JSON
 * reply. onCreateView loads a waiting page, and its first onPageFinished sends the comment
 * request. onHttpResponsed parses the reply into commentArray and renders the comment list, an
 * empty message or a failure message. Page loads and JavaScript calls go through a handler: code 0
 * carries HTML and CallJs carries a URL. A single tap becomes a script call that asks the page
 * which article was hit; the page answers through onClickArticleIndex, which hands the comments'
 * articles to ArticleFragment by notification.
 */
package wwk.read.it;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.common.util.LayoutUtil;
import wwk.common.widget.NavigationBar;
import wwk.read.it.data.Article;
import wwk.read.it.data.Comment;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

@SuppressLint("ValidFragment")
public class UserCommentListFragment extends BaseSupportFragment implements HttpResponseInterface, View.OnTouchListener
{
	/**
	 * User whose comments are requested. It must be above zero by the first onPageFinished, or no
	 * request is sent and the waiting page stays. It is also compared with the logged-in user's id
	 * to choose the shown name.
	 */
	public int userId;
	
	/**
	 * Set on the first onPageFinished, so the comment request is sent once per view. Rendering the
	 * result reloads the page and fires onPageFinished again.
	 */
	private boolean isWebViewLoaded;
	/**
	 * Parsed comments in reply order, null until a reply with a "commentArray" array arrives.
	 * Position i matches the $articleIndex$ value i in the rendered page.
	 */
	private List<Comment> commentArray;
	private NavigationBar navigationBar;
	private WebView webView;
	private HttpEngine httpEngine;
	private GestureDetector gestureDetector;
	
	/**
	 * Handler code meaning obj is a URL, here a javascript: URL, for loadUrl. Any other code, such
	 * as the default 0, means obj is HTML to load.
	 */
	private final int CallJs = 1;
	
	private WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true swallows every link navigation, so the page never leaves the rendered
			// list. Taps are read by the gesture detector instead.
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// This runs after every load, including each render, so the footer script is sent
			// again each time.
			UserCommentListFragment.this.adjustWebViewWhenLoaded();
			if(!UserCommentListFragment.this.isWebViewLoaded){
				if(UserCommentListFragment.this.userId > 0){
					requestComments();
				}
				UserCommentListFragment.this.isWebViewLoaded = true;
			}
		}
	};
	
	private WebChromeClient webChromeClient = new WebChromeClient()
	{
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			// Returning true keeps WebView from showing its own alert dialog.
			return true;
		}
	};
	
	/**
	 * Called by page script through the "theApp" interface with the index that getArticleIndex
	 * returned; a negative index means the tap hit no article. The article list is built in
	 * comment order, so index i is the article of comment i. For example, a tap on the second item
	 * gives "1" and opens commentArray.get(1).article.
	 */
	@JavascriptInterface
	public void onClickArticleIndex(String articleIndexString){
		int articleIndex = Integer.valueOf(articleIndexString);
		if(articleIndex >= 0){
			List<Article> articleArray = new ArrayList<Article>();
			for(int i = 0; i < commentArray.size(); i++){
				articleArray.add(commentArray.get(i).article);
			}
			// The list is set before ShowArticleFragment is sent, so the receiver reads the list that
			// matches this index.
			ArticleFragment.tempArticleList = articleArray;
			NotificationCenter.defaultCenter().sendMessage(MessageType.ShowArticleFragment, articleIndex);
		}
	}
	
	private WeakHandler handler = new WeakHandler();
	/**
	 * Reaches the fragment only through a weak reference, which onCreate sets before any message
	 * is sent. Code 0 loads obj as HTML; any other code passes obj to loadUrl.
	 */
	private static class WeakHandler extends Handler
    {
        private WeakReference<Object> mObjWeakRef;
        
        public void setObjWeakRef(Object objRef)
        {
            mObjWeakRef = new WeakReference<Object>(objRef);
        }
        
        public Object getObjWeakRef()
        {
            return mObjWeakRef.get();
        }
        
        public void handleMessage(android.os.Message message) 
        {
        	super.handleMessage(message);
        	String content = (String)message.obj;
        	UserCommentListFragment fragment = (UserCommentListFragment)getObjWeakRef();
        	if(message.what == 0){
        		// The base URL is a file: URL built from FileUtil's path, so relative references
        		// in the HTML resolve against it.
        		String baseURL = "file://" + FileUtil.getFilePathNameInFilesDir(null);
            	fragment.webView.loadDataWithBaseURL(baseURL, content, "text/html", "utf-8", null);
        	}
        	else{
        		fragment.webView.loadUrl(content);
        	}
        }
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// If the detector does not consume the event, the WebView also handles it, so scrolling
		// still works.
		return gestureDetector.onTouchEvent(event);
	}
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener()
	{		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			Activity activity = getActivity();
			float touchX = LayoutUtil.px2dip(activity, e.getX());
			float touchY = LayoutUtil.px2dip(activity, e.getY());
			// Locale.US makes %f use a dot as the decimal mark, e.g. "100.500000", so the script
			// reads a number in any device locale.
			String js = String.format(Locale.US, "javascript:theApp.onClickArticleIndex(getArticleIndex(%f, %f));", touchX, touchY);
			Message message = new Message();
			message.what = CallJs;
			message.obj = js;
			handler.sendMessage(message);
			return false;
		}		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before onCreateView, whose setWebContent sends the first message.
		handler.setObjWeakRef(this);
		gestureDetector = new GestureDetector(getActivity(), onGestureListener);
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View retValue = onCustomCreateView(inflater, container, R.layout.user_comments);
		Activity activity = getActivity();
		navigationBar = retValue.findViewById(R.id.navBar);
	    navigationBar.setTitle(activity.getString(R.string.myComments));
	    navigationBar.setBackButton(R.layout.common_nav_back_button, activity);

	    webView = retValue.findViewById(R.id.webView);
	    webView.setWebViewClient(webViewClient);
	    webView.setWebChromeClient(webChromeClient);
		WebSettings webSettings = webView.getSettings();
		// Cached resources are used when present, else the network.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setJavaScriptEnabled(true);
		// Exposes this fragment to page script as "theApp". On API 17 and later, only
		// @JavascriptInterface methods such as onClickArticleIndex can be called.
		webView.addJavascriptInterface(this, "theApp");
		webView.setOnTouchListener(this);
		// Shows the waiting page first. Its onPageFinished starts the request, also for a view made
		// again.
		isWebViewLoaded = false;
		setWebContent(true, false);
		setSkinColor();
		return retValue;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		StatService.onPageStart(getActivity(), getCurrentClassName());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(webView != null){
			webView.onPause();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(webView != null){
			webView.onResume();
		}
	}
	
	@Override
	protected void setSkinColor()
	{
		super.setSkinColor();
		int navBgColor = SkinManager.getColor("navBgColor");
		int htmlBodyBgColor = SkinManager.getColor("html.bodyBgColor");
		navigationBar.setBackgroundColor(navBgColor);
		if(webView != null){
			webView.setBackgroundColor(htmlBodyBgColor);
		}
	}

	@Override
	protected void onSkinChanged()
	{
		setSkinColor();
		
		String bodyTextColor = SkinManager.getStringValue("html.bodyTextColor");
		String bodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
		String linkColor = "#306eab";
		// Restyles the loaded page in place through setCommentStyles instead of rendering it
		// again. The link color is fixed, as in setWebContent.
		String js = String.format("javascript:setCommentStyles('%s','%s','%s')", bodyTextColor, bodyBgColor, linkColor);
		Message message = new Message();
		message.what = CallJs;
		message.obj = js;
		handler.sendMessage(message);
	}
	
	private String getCurrentClassName()
	{
		String className = this.getClass().getName();
		// Keeps the text after the last dot, e.g. "wwk.read.it.UserCommentListFragment" becomes
		// "UserCommentListFragment". onStart and onStop use the same name, so page start and end
		// pair up.
		className = className.substring(className.lastIndexOf(".") + 1);
		return className;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		StatService.onPageEnd(getActivity(), getCurrentClassName());
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(httpEngine != null){
    		// Cancels a pending request, so no reply is rendered into a destroyed view.
    		httpEngine.clearAndCancel();
    		httpEngine = null;
    	}
		webView.destroy();
	}
	
	/**
	 * With inRequesting true, the body is the waiting template. Otherwise it is one item per
	 * comment, or a message chosen by requestSucceed. The body is then wrapped in the frame
	 * template with font sizes and skin colors and sent as a code-0 message.
	 */
	private void setWebContent(boolean inRequesting, boolean requestSucceed)
	{
		StringBuffer bodyStringBuffer = new StringBuffer();
		TheApplication application = (TheApplication)getActivity().getApplication();
		if(inRequesting){
			String commentString = ArticleFragment.loadTemplate(application, "waiting.html", null);
			bodyStringBuffer.append(commentString);
		}
		else{
			if(commentArray != null && commentArray.size() > 0){
				// When these are the user's own comments, the locally stored username replaces
				// each comment's userName.
				boolean isSelf = (userId == application.appData.contextData.userId);
				
				int articleIndex = 0;
				for(Comment comment : commentArray){
					String datetime = DateTimeUtil.getTimeElapse(comment.datetime);
					Map<String, String> dataMap = new HashMap<String, String>();
					// $articleIndex$ is zero-based and $number$ one-based; the third comment gets
					// "2" and "3".
					dataMap.put("$articleIndex$", "" + articleIndex);
					articleIndex += 1;
					dataMap.put("$number$", "" + articleIndex);
					String userName = isSelf ? application.appData.contextData.username : comment.userName;
					// User text is HTML-escaped before it enters the template; null stays null.
					dataMap.put("$username$", htmlText(userName));
					dataMap.put("$datetime$", datetime != null ? datetime : "");
					dataMap.put("$content$", htmlText(comment.content));
					dataMap.put("$articleTitle$", htmlText(comment.article.title));
					String commentString = ArticleFragment.loadTemplate(application, "my_comment_item.html", dataMap);
					bodyStringBuffer.append(commentString);
				}
			}
			else{
				// Reached when there are no comments. After a success it shows the empty text, and
				// after a failure the failure text. A successful reply without a "commentArray"
				// key also lands here if nothing was parsed before.
				String content = requestSucceed ? application.getString(R.string.getUserCommentsEmpty) : application.getString(R.string.getCommentsFail);
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("$content$", content);
				String noComment = ArticleFragment.loadTemplate(application, "my_no_comment.html", dataMap);
				bodyStringBuffer.append(noComment);
			}
		}
		
		// The head font is two sizes above the body; a fontSize of 16 gives head "18" and body
		// "16".
		String htmlHeadFontSize = String.format(Locale.US, "%d", application.setting.fontSize() + 2);
		String htmlBodyFontSize = String.format(Locale.US, "%d", application.setting.fontSize());
		String htmlBodyTextColor = SkinManager.getStringValue("html.bodyTextColor");
		String htmlHeadTextColor = SkinManager.getStringValue("html.headTextColor");
		String htmlHeadBgColor = SkinManager.getStringValue("html.headBgColor");
		String htmlBodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
		String htmlImgOpacity = SkinManager.getStringValue("alpha");
		String procedureBgColor = SkinManager.getStringValue("html.procedureBgColor");
		String linkColor = "#306eab";
		
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("$head_font_size$", htmlHeadFontSize);
		dataMap.put("$body_font_size$", htmlBodyFontSize);
		dataMap.put("$body_font_color$", htmlBodyTextColor);
		dataMap.put("$head_font_color$", htmlHeadTextColor);
		dataMap.put("$head_bg_color$", htmlHeadBgColor);
		dataMap.put("$body_bg_color$", htmlBodyBgColor);
		dataMap.put("$image_opacity$", htmlImgOpacity);
		dataMap.put("$link_color$", linkColor);
		dataMap.put("$procedure_bg_color$", procedureBgColor);
		dataMap.put("$body$", bodyStringBuffer.toString());
		String htmlContent = ArticleFragment.loadTemplate(application, "my_comment_frame.html", dataMap);
		Message message = new Message();
		message.obj = htmlContent;
		// what is left at 0, so the handler loads this as HTML.
		handler.sendMessage(message);
	}
	
	private static String htmlText(String text)
	{
		return text != null ? TextUtils.htmlEncode(text) : null;
	}
	
	private void requestComments()
	{
		// Cancels any earlier request, so only one reply is pending.
		if(httpEngine != null){
    		httpEngine.clearAndCancel();
    	}
		
		TheApplication application = (TheApplication)getActivity().getApplication();
		httpEngine = RequestManager.requestUserCommentList(application, application.appData, userId, this);
	}
	
	/**
	 * requestSucceed becomes true only when bytes arrive and parsing ends without an exception. A
	 * reply without "commentArray" still counts as success and leaves commentArray unchanged.
	 */
	@Override
	public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData httpResponseData)
	{
		boolean requestSucceed = false;
		if((httpResponseData != null) && (httpResponseData.bytes != null)){
			try{
				String jsonString = httpResponseData.getString();
				JSONObject jsonObject = JsonUtil.createJsonObject(jsonString);
				JSONArray jsonArray = JsonUtil.getJsonArray(jsonObject, "commentArray");
				if(jsonArray != null){
					commentArray = new ArrayList<Comment>();
					for(int i = 0; i < jsonArray.length(); i++){
						jsonObject = JsonUtil.getJsonObject(jsonArray, i);
						Comment comment = new Comment(jsonObject);
						commentArray.add(comment);
					}
				}
				requestSucceed = true;
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		setWebContent(false, requestSucceed);
		// Cleared so onDestroy does not cancel a request that has already finished.
		this.httpEngine = null;
	}
	
	private void adjustWebViewWhenLoaded()
	{
		TheApplication application = (TheApplication)getActivity().getApplication();
		// When the server setting allows a banner, the page's footer is shown after each load.
		if(application.appData.serverSetting.showAdBanner){
			Message message = new Message();
			message.what = CallJs;
			message.obj = "javascript:showFooter();";
			handler.sendMessage(message);
		}
	}
}
