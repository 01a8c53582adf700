/*
 * Shows an article's comments as HTML in a WebView, building each page by filling HTML templates
 * through ArticleFragment.loadTemplate. Every WebView load goes through WeakHandler: a message
 * with what 0 loads a full HTML page, and CallJs loads a javascript: URL. onCreateView loads a
 * waiting page, and the first onPageFinished calls requestComments. onHttpResponsed then parses
 * the JSON into commentArray and rebuilds the page with the comment items or an empty or failure
 * message. The reply button leads to login or to a ReplyController, whose success callback raises
 * article.commentCount and requests the comments again.
 */
package wwk.read.it;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.baidu.mobstat.StatService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wwk.common.block.BlockOInterface;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONArray;
import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.Article;
import wwk.read.it.data.Comment;
import wwk.read.it.engine.LoginController;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

@SuppressLint("ValidFragment")
public class CommentListFragment extends BaseFragment implements HttpResponseInterface {
    /**
     * Must be set by whoever creates the fragment before the first page finishes loading, because
     * requestComments and checkShowReply read it. It is not written to the saved state.
     */
    public Article article;
    private List<Comment> commentArray;
    private HttpEngine httpEngine;
    /**
     * Only the first onPageFinished may start a request. Loading the comments page fires
     * onPageFinished again, and without this flag every result would trigger a new request.
     */
    private boolean isWebViewLoaded;
    private WebView webView;
    private View toolBar;
    private ImageButton backButton;
    private Button replyButton;
    private ViewGroup theView;
    private LoginController loginController;
    private ReplyController replyController;

    /**
     * Value of Message.what for loading a javascript: URL. A new Message has what 0, which
     * WeakHandler treats as "load this HTML".
     */
    private final int CallJs = 1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because onCreateView already posts the waiting page
        // through it.
        handler = new WeakHandler(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = onCustomCreateView(inflater, container, R.layout.article_comments);
        theView = (ViewGroup) view;
        final Activity activity = this.getActivity();

        webView = (WebView) view.findViewById(R.id.webView);

        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(webChromeClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // JavaScript must be on for the setCommentStyles and showFooter calls sent through CallJs.
        webSettings.setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        ImageButton quickBack = (ImageButton) view.findViewById(R.id.quickBack);
        // When the status bar background is shown, quickBack's top margin grows by its height so
        // the button sits below it.
        if (statusBg.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) quickBack.getLayoutParams();
            params.topMargin += statusBg.getLayoutParams().height;
            quickBack.setLayoutParams(params);
        }
        quickBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });

        toolBar = view.findViewById(R.id.toolBar);
        backButton = (ImageButton) toolBar.findViewById(R.id.back);
        replyButton = (Button) toolBar.findViewById(R.id.reply);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkShowReply();
            }
        });

        // Loads the waiting template. Its onPageFinished is what starts the comment request.
        setWebContent(true, false);

        // Must run after toolBar, backButton and replyButton are assigned, because setSkinColor
        // dereferences them.
        this.setSkinColor();

        return view;
    }

    /**
     * A user who is not logged in only gets the login screen, and the reply view is not opened
     * afterwards. Both controllers are created lazily and reused on later taps. articleId is
     * copied on every tap, so it always matches the current article.
     */
    private void checkShowReply() {
        Activity activity = getActivity();
        TheApplication app = (TheApplication) activity.getApplication();
        if (!app.appData.contextData.login) {
            if (loginController == null) {
                loginController = new LoginController(app, app.appData, app.sqliteUtil);
            }
            loginController.showLogin(activity);
        }
        else {
            if (replyController == null) {
                this.replyController = new ReplyController(activity);
                this.replyController.setResponseBlock(new BlockOInterface() {
                    @Override
                    public void onBlockCallBack(Object response) {
                        // The ReplyController answers with a Boolean. true means a reply was
                        // posted, so the local count goes up by one and the list is fetched again
                        // to show it.
                        if (((Boolean)response)) {
                            //更新文章评论数
                            article.commentCount++;
                            requestComments();
                        }
                    }
                });
            }

            replyController.articleId = article.articleId;
            replyController.showReplyView(theView);
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView on the comments page whenever a link is clicked.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, the waiting page included, so the footer can appear
            // on each page.
            adjustWebViewWhenLoaded();

            if (!isWebViewLoaded) {
                requestComments();
                isWebViewLoaded = true;
            }
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true reports the alert as handled, so no dialog is shown.
            return true;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        StatService.onPageStart(getActivity(), getCurrentClassName());
    }
    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void setSkinColor() {
        super.setSkinColor();

        // These colors are for the native views. onSkinChanged separately passes string colors
        // into the page.
        int bodyBackgroundColor = SkinManager.getColor("html.bodyBgColor");
        int toolBarBgColor = SkinManager.getColor("html.toolBarBgColor");
        int toolBarBorderColor = SkinManager.getColor("html.toolBarBorderColor");
        int toolBarButtonBgColor = SkinManager.getColor("html.toolBarButtonBgColor");
        int toolBarButtonBorderColor = SkinManager.getColor("html.toolBarButtonBorderColor");
        int toolBarButtonTextColor = SkinManager.getColor("html.toolBarButtonTextColor");

        if (webView != null) {
            webView.setBackgroundColor(bodyBackgroundColor);
        }

        // The toolbar background must be a LayerDrawable whose layers 0 and 1 are
        // GradientDrawables. Layer 0 gets a 1-pixel border and layer 1 the fill color; any other
        // layout drawable makes these casts fail.
        LayerDrawable layerDrawable = (LayerDrawable)toolBar.getBackground();
        GradientDrawable pressed_gd = (GradientDrawable) layerDrawable.getDrawable(0);
        pressed_gd.setStroke(1, toolBarBorderColor);
        GradientDrawable gd = (GradientDrawable) layerDrawable.getDrawable(1);
        gd.setColor(toolBarBgColor);

        // The reply button's background has the same two-layer structure as the toolbar.
        LayerDrawable layerDrawable2 = (LayerDrawable)replyButton.getBackground();
        GradientDrawable pressed_gd2 = (GradientDrawable) layerDrawable2.getDrawable(0);
        pressed_gd2.setStroke(1, toolBarButtonBorderColor);
        GradientDrawable gd2 = (GradientDrawable) layerDrawable2.getDrawable(1);
        gd2.setColor(toolBarButtonBgColor);

        replyButton.setTextColor(toolBarButtonTextColor);

        SkinManager.setDrawable(backButton, "back.png");
    }

    /**
     * Besides recoloring the native views and the reply view, restyles the page already loaded by
     * calling its setCommentStyles function, so no reload is needed.
     */
    @Override
    protected void onSkinChanged() {
        this.setSkinColor();
        if (this.replyController != null) {
            this.replyController.onSkinChanged();
        }
        //修改web网页内容
        String headTextColor = SkinManager.getStringValue("html.headTextColor");
        String headBgColor = SkinManager.getStringValue("html.headBgColor");
        String bodyTextColor = SkinManager.getStringValue("html.bodyTextColor");
        String bodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
        String linkColor = "#306eab";
        // Arguments are passed in the order head text, head background, body text, body background
        // and link color, each quoted as a JavaScript string.
        String methodUrl = String.format("javascript:setCommentStyles('%s','%s','%s','%s','%s')", headTextColor, headBgColor, bodyTextColor, bodyBgColor, linkColor);

        Message msg = new Message();
        msg.what = CallJs;
        msg.obj = methodUrl;
        handler.sendMessage(msg);
    }
    /**
     * Strips the package: "wwk.read.it.CommentListFragment" gives "CommentListFragment". A name
     * with no dot gives lastIndexOf -1, so substring(0) keeps the whole name. onStart and onStop
     * report this same name, so page start and end pair up.
     */
    private String getCurrentClassName() {
        String className = getClass().getName();
        int index = className.lastIndexOf(".");
        className = className.substring(index + 1);
        return className;
    }

    @Override
    public void onStop() {
        super.onStop();
        StatService.onPageEnd(getActivity(), getCurrentClassName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight before the WebView it would update is destroyed.
        if (httpEngine != null) {
            httpEngine.clearAndCancel();
            httpEngine = null;
        }
        webView.destroy();
    }

    /**
     * Has three cases. loading true shows the waiting template. loading false with no comments
     * shows no_comment.html with the "empty" text when result is true and the "fail" text
     * otherwise. Any other case appends one comment_item.html per comment. The body is then
     * wrapped in comment_frame.html with font and color values and posted with what 0.
     */
    private void setWebContent(boolean loading, boolean result) {
        Message msg = new Message();
        StringBuffer contentHtml = new StringBuffer();
        TheApplication app = (TheApplication) getActivity().getApplication();
        if (!loading) {
            if (commentArray == null || commentArray.size() == 0) {
                String textMessage = app.getString(result ? R.string.getCommentsEmpty : R.string.getCommentsFail);
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("$content$", textMessage);

                String noComment = ArticleFragment.loadTemplate(app, "no_comment.html", maps);

                contentHtml.append(noComment);
            } else {
                int i = 0;
                for (Comment comment : commentArray) {
                    String datetime = DateTimeUtil.getTimeElapse(comment.datetime);
                    Map<String, String> maps = new HashMap<String, String>();
                    // $number$ is 1-based and $index$ 0-based, so the first comment gets "1" and
                    // "0".
                    maps.put("$number$", "" + (++i));
                    // User-supplied text is HTML-encoded so that characters such as < or & cannot
                    // break the template markup.
                    maps.put("$username$", comment.userName == null ? "" : TextUtils.htmlEncode(comment.userName));
                    maps.put("$index$", (i - 1) + "");
                    maps.put("$display_username_href$", "none");
                    maps.put("$display_username$", "inline");
                    maps.put("$datetime$", datetime == null ? "" : datetime);
                    maps.put("$content$", comment.content == null ? null : TextUtils.htmlEncode(comment.content));

                    String template = ArticleFragment.loadTemplate(app, "comment_item.html", maps);

                    contentHtml.append(template);
                }
            }
        } else {
            String waiting = ArticleFragment.loadTemplate(app, "waiting.html", null);
            contentHtml.append(waiting);
        }

        // The header font is two points larger than the body font: a setting of 16 gives 18 for
        // heads.
        int headFontSize = app.setting.fontSize() + 2;
        int fontSize = app.setting.fontSize();
        String headFontSizeText = String.format("%d", headFontSize);
        String fontSizeText = String.format("%d", fontSize);
        String linkColor = "#306eab";
        String fontColor = SkinManager.getStringValue("html.bodyTextColor");
        String headFontColor = SkinManager.getStringValue("html.headTextColor");
        String headBgColor = SkinManager.getStringValue("html.headBgColor");
        String bodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
        String opacity = SkinManager.getStringValue("alpha");
        String bgColor = SkinManager.getStringValue("html.procedureBgColor");

        Map<String, String> maps = new HashMap<String, String>();
        maps.put("$head_font_size$", headFontSizeText);
        maps.put("$body_font_size$", fontSizeText);
        maps.put("$body_font_color$", fontColor);
        maps.put("$head_font_color$", headFontColor);
        maps.put("$head_bg_color$", headBgColor);
        maps.put("$body_bg_color$", bodyBgColor);
        maps.put("$image_opacity$", opacity);
        maps.put("$link_color$", linkColor);
        maps.put("$procedure_bg_color$", bgColor);
        maps.put("$body$", contentHtml.toString());

        String commentFrame = ArticleFragment.loadTemplate(app, "comment_frame.html", maps);

        msg.obj = commentFrame;
        handler.sendMessage(msg);
    }

    private void requestComments() {
        int articleId = article.articleId;
        // Cancels any previous request, so only the latest one can call onHttpResponsed. The new
        // engine is kept so onDestroy can cancel it.
        if (httpEngine != null) {
            httpEngine.clearAndCancel();
        }
        TheApplication app = (TheApplication) getActivity().getApplication();
        httpEngine = RequestManager.requestCommentArticleList(app, app.appData, articleId, this);
    }
    @Override
    public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData response) {
        boolean result = false;
        byte[] data = response == null ? null : response.bytes;
        if (data != null) {
            try {
                JSONObject jsonObj = JsonUtil.createJsonObject(response.getString());
                if (JsonUtil.getBoolean(jsonObj, "success", false)) {
                    JSONArray commentTempArray = JsonUtil.getJsonArray(jsonObj, "commentArray");
                    if (commentTempArray != null) {
                        commentArray = new ArrayList<Comment>();
                        for (int i = 0; i < commentTempArray.length(); i++) {
                            JSONObject jsonComment = JsonUtil.getJsonObject(commentTempArray, i);
                            Comment comment = new Comment(jsonComment);
                            commentArray.add(comment);
                        }
                    }
                }
                // The server's success flag: false shows the failure message.
                result = JsonUtil.getBoolean(jsonObj, "success", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setWebContent(false, result);

        // Clears the engine after its response so onDestroy does not cancel a finished request.
        this.httpEngine = null;
    }

    private void adjustWebViewWhenLoaded() {
        Activity activity = this.getActivity();
        TheApplication app = ((TheApplication) activity.getApplication());
        // The footer is shown only when the server setting asks for the ad banner.
        boolean showAdBanner = app.appData.serverSetting.showAdBanner;
        if (showAdBanner) {
            String methodUrl = "javascript:showFooter();";
            Message msg = new Message();
            msg.what = CallJs;
            msg.obj = methodUrl;
            handler.sendMessage(msg);
        }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep it alive. The no-argument
     * Handler constructor binds it to the looper of the thread that ran onCreate, so the WebView
     * is always touched on that thread.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<Object> mObjWeakRef;

        public WeakHandler(Object c) {
            mObjWeakRef = new WeakReference<Object>(c);
        }

        private Object getObjWeakRef() {
            return mObjWeakRef.get();
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String obj = (String)msg.obj;
            CommentListFragment fragment = (CommentListFragment) getObjWeakRef();
            // The fragment may be gone before a queued message is handled.
            if (fragment == null) {
                return;
            }
            if (msg.what == 0) {
                String baseUrl = "file://" + FileUtil.getFilePathNameInFilesDir(null);
                fragment.webView.loadDataWithBaseURL(baseUrl, obj, "text/html", "utf-8", null);
            }
            else {
                // Any other what, in practice CallJs, carries a javascript: URL that runs inside
                // the current page.
                fragment.webView.loadUrl(obj);
            }
        }
    }
    private WeakHandler handler;
}
