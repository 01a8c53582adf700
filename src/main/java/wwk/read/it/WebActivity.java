/*
 * Shows the page named by the "url" intent extra in a WebView, under a toolbar to close the screen
 * and go back or forward. onCreate binds the toolbar and sends the URL through the handler. The
 * handler sets up the WebView on its first message, then loads the URL. The progress bar is hidden
 * when the first page finishes, and the back key walks the WebView history before leaving.
 */
package wwk.read.it;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import wwk.read.it.engine.SkinManager;

public class WebActivity extends BaseActivity
{
	private WebView webView;
	private ProgressBar progressBar;
	private View toolBar;
	private ImageButton closeButton;
	private ImageButton preButton;
	private ImageButton nextButton;
	private ImageButton shareButton;
	
	private WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets links load in this WebView, so its history feeds the back and
			// forward buttons.
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			if(progressBar != null){
				progressBar.setVisibility(View.GONE);
				// Nulled after hiding, so only the first finished page hides it and later loads
				// show no indicator.
				progressBar = null;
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
			// No alert is shown; it is confirmed at once, so that the page's script goes on.
			result.confirm();
			return true;
		}
	};
	
	/**
	 * On code 0 it sets up the WebView once, then loads the URL in obj. No cache is used, so each
	 * load goes to the network. Pinch zoom works without on-screen controls, and a wide viewport
	 * honors the page's viewport settings.
	 */
	private Handler handler = new Handler(){
		@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			if(message.what == 0){
				String url = (String)message.obj;
				if(webView == null){
					webView = (WebView)findViewById(R.id.webView);
					webView.setWebViewClient(webViewClient);
					webView.setWebChromeClient(webChromeClient);
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					
					WebSettings webSettings = webView.getSettings();
					webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					webSettings.setJavaScriptEnabled(true);					
					webSettings.setSupportZoom(true);
					webSettings.setBuiltInZoomControls(true);

					webSettings.setUseWideViewPort(true);
					webSettings.setDisplayZoomControls(false);
					
					setSkinColor();
				}				
				webView.loadUrl(url);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		String url = getIntent().getStringExtra("url");
	    toolBar = findViewById(R.id.toolBar);
	    progressBar = (ProgressBar)findViewById(R.id.waiting);
	    closeButton = (ImageButton)toolBar.findViewById(R.id.close);
		preButton = (ImageButton)toolBar.findViewById(R.id.pre);
		nextButton = (ImageButton)toolBar.findViewById(R.id.next);
		shareButton = (ImageButton)toolBar.findViewById(R.id.share);
		// INVISIBLE hides the button but keeps its space in the toolbar.
		shareButton.setVisibility(View.INVISIBLE);
		
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				WebActivity.this.finish();
			}
		});
		preButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				WebActivity.this.webView.goBack();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				WebActivity.this.webView.goForward();
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
			}
		});
		
		// Loading is handed to the handler, so it runs after onCreate returns, in a later turn of
		// the message loop.
		Message message = new Message();
		message.what = 0;
		message.obj = url;
		handler.sendMessage(message);
	}
	
	@Override
	public void onStart(){
		super.onStart();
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
		// Skin colors and images apply to the toolbar and its four buttons. onSkinChanged calls
		// this again on a skin switch.
		int htmlBodyBgColor = SkinManager.getColor("html.toolBarBgColor");
		toolBar.setBackgroundColor(htmlBodyBgColor);
		SkinManager.setDrawable(closeButton, "close.png");
		SkinManager.setDrawable(preButton, "page_pre.png");
		SkinManager.setDrawable(nextButton, "page_next.png");
		SkinManager.setDrawable(shareButton, "share.png");
	}
	
	@Override
	protected void onSkinChanged()
	{
		setSkinColor();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back steps through the WebView history first and closes the activity only when there is
		// no earlier page.
		if(webView.canGoBack()){
			webView.goBack();
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		webView.destroy();
	}
}
