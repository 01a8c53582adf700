/*
 * Shows one article at a time from a list in a WebView reader and lets the user page through the
 * list, comment, collect, share, save images and run admin actions. The first page is built in
 * Java by filling "$key$" placeholders in HTML templates (frame.html, image.html, waiting.html,
 * error.html), from a cached file or from a waiting page. The WeakHandler loads that first page
 * with loadDataWithBaseURL; every later update, including switching to another article, goes
 * through the same handler as a "javascript:" URL that calls functions defined by the page. When
 * the page is not cached, the network fetch waits until the first onPageFinished. The page calls
 * back into Java through the object registered as "theApp". Each request kind (content, info,
 * collect, admin, extract) has one field that holds it while it is in flight and is cleared when
 * it answers or when the fragment is destroyed.
 */
package wwk.read.it;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mobstat.StatService;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wwk.common.block.BlockOInterface;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.util.DateTimeUtil;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.common.util.LayoutUtil;
import wwk.common.util.StringUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.adapter.MyWebView;
import wwk.read.it.adapter.MyWebViewInterface;
import wwk.read.it.adapter.ToolBarAdapter;
import wwk.read.it.data.Article;
import wwk.read.it.engine.HelloJni;
import wwk.read.it.engine.ImageRequestController;
import wwk.read.it.engine.ImageRequestInterface;
import wwk.read.it.engine.LoginController;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;
import wwk.read.it.image.ImageLoaderHelper;
import wwk.read.it.share.ShareController;
import wwk.read.it.video.MediaPlayerActivity;

/**
 * The implemented interfaces supply the content download callback, touch events for fling
 * navigation, pull-to-refresh, WebView scroll callbacks used for bookmarks, the custom text
 * selection menu and notice of finished image downloads.
 */
public class ArticleFragment extends BaseFragment implements HttpResponseInterface, View.OnTouchListener,
        SwipeRefreshLayout.OnRefreshListener, MyWebView.MyWebViewScrollChangedCallback, MyWebViewInterface,
        ImageRequestInterface {
    /**
     * Sentinel passed to setWebContentByJs to choose the waiting page instead of the error page;
     * -1 cannot clash with an HTTP status or with the 0 that error handling also checks for.
     */
    private final int ErrorCodeWaiting = -1;
    public static Article tempPushArticle;
    public static List<Article> tempArticleList;
    /**
     * The fragment's own copy of the reading list; currentIndex points into it, and both are saved
     * in onSaveInstanceState and restored in onCreate.
     */
    private List<Article> articleList;
    /**
     * A page navigation to a URL with this prefix is a request for images:
     * shouldOverrideUrlLoading takes the rest of the URL as a ";;"-separated list of image URLs.
     */
    private static String JSCallLoadImage = "jscall::loadImage::";

    private ViewGroup theView;

    private int currentIndex;

    /**
     * Must run before onCreateView unless state is restored, because currentArticle() reads
     * articleList there. The list is copied, so later changes to the caller's list do not affect
     * this fragment. A null list leaves both the old list and the old index unchanged.
     */
    public void setArticleList(List<Article> articleList, int currentIndex) {
        if (articleList != null) {
            this.articleList = new ArrayList<Article>();
            this.articleList.addAll(articleList);
            this.currentIndex = currentIndex;
        }
    }

    private MyWebView webView;
    private String contextHref;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The hit test reports what the user long-pressed in the WebView: an image or a link.
        WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE) {
            // Group id 1 marks the save-picture item; onContextItemSelected treats every group
            // other than 0 as this item.
            menu.addSubMenu(1 ,1 ,1, getString(R.string.savePicture));
            contextHref = hitTestResult.getExtra().replace("file://", "");
        } else if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            // Provenance links are written with a "web:" prefix in getProvenanceWithUrl; it is
            // removed here so the menu header and the actions work on the bare URL.
            contextHref = hitTestResult.getExtra().replace("web:", "");
            menu.setHeaderTitle(contextHref);
            // The three link actions share group 0 and use item ids 0, 1 and 2, which
            // onContextItemSelected maps to: show the URL, open it in WebActivity, copy it.
            menu.addSubMenu(0 ,0 ,0, "查看");
            menu.addSubMenu(0, 1, 0, "打开");
            menu.addSubMenu(0, 2, 0, "拷贝");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 0 holds the link actions; any other group is the save-picture item added for
        // images.
        if (item.getGroupId() == 0) {
            switch (item.getItemId()) {
                case 0: {
                    CustomDialog.showInfoDialog(getActivity(), contextHref);
                    break;
                }
                case 1: {
                    String href = contextHref;
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", href);
                    startActivity(intent);
                    break;
                }
                case 2: {
                    ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("text", contextHref));
                    break;
                }
            }
        } else {
            // The gallery save runs on the AsyncTask executor instead of the UI thread. The toast
            // is routed through the handler because Toasts must be shown from the main thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    FileUtil.saveImageToGallery(getActivity(), contextHref);
                    handler.sendEmptyMessage(KSavePictureSuccess);
                }
            });
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns the list element at currentIndex after loadFromDB refreshes it, so every caller gets
     * the same Article object, and values written into it in memory remain visible until the next
     * reload. Returns null when the fragment is detached from its activity.
     */
    private Article currentArticle() {
        if (getActivity() != null) {
            TheApplication theApplication = (TheApplication) getActivity().getApplication();
            Article article = getArticleAtIndex(currentIndex);
            article.loadFromDB(theApplication.sqliteUtil);
            return article;
        }
        return null;
    }

    /**
     * Only the upper bound is checked: with three articles, index 2 passes because 2 <= 2, and
     * index 3 gives null. A null list also gives null.
     */
    private Article getArticleAtIndex(int index) {
        if (articleList != null && index <= articleList.size()-1) {
            return articleList.get(index);
        }
        return null;
    }

    /**
     * The cast needs articleList to hold Parcelable Articles. The keys here must match the ones
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("articleList", (ArrayList<? extends Parcelable>)articleList);
        outState.putInt("currentIndex", currentIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler holds this fragment only through a weak reference, and handleMessage reads
        // that reference for every message, so it must be set before anything sends a message.
        handler.setObjWeakRef(this);
        if (savedInstanceState != null) {
            articleList = savedInstanceState.getParcelableArrayList("articleList");
            currentIndex = savedInstanceState.getInt("currentIndex");
        }
        // The detector is fed from onTouch, which is installed on the WebView when it is first set
        // up in the handler, so a horizontal fling over the article changes the article.
        gestureDetector = new GestureDetector(getActivity(), onGestureListener);
        // A successful login rebuilds the toolbar in onReceiveNotification, since the admin button
        // depends on the user's authority.
        notificationReceiver.register("NotifyLoginSuccess");
    }

    private ViewGroup transLayout;
    private View transLayoutStatusBg;
    private ViewPager toolBar;
    private ToolBarAdapter toolBarAdapter;
    private SwipeRefreshLayout refreshLayout;
    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through BaseFragment, and the base class also supplies the
        // statusBg view used further down.
        View returnView = onCustomCreateView(inflater, container, R.layout.article_reading);
        theView = (ViewGroup) returnView;

        Activity activity = getActivity();
        TheApplication theApplication = (TheApplication) activity.getApplication();
        Article theArticle = currentArticle();

        int bodyBgColor = SkinManager.getColor("html.bodyBgColor");
        int bodyTextColor = SkinManager.getColor("html.bodyTextColor");

        // This overlay is filled with the body background color and covers the WebView until the
        // first onPageFinished removes it, so the user never sees an empty or unstyled WebView.
        transLayout = (ViewGroup) inflater.inflate(R.layout.article_trans, container, false);
        theView.addView(transLayout);
        transLayout.setBackgroundColor(bodyBgColor);

        transLayoutStatusBg = transLayout.findViewById(R.id.statusBg);
        if (transLayoutStatusBg != null) {
            // The overlay's status bar strip is shown only on KitKat and later and hidden on older
            // releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                transLayoutStatusBg.setVisibility(View.VISIBLE);
            } else {
                transLayoutStatusBg.setVisibility(View.GONE);
            }
        }

        TextView readingText = transLayout.findViewById(R.id.text);
        readingText.setTextColor(bodyTextColor);

        final View quickBackView = returnView.findViewById(R.id.quickBack);
        // When the base class shows its status bar background, the quick-back button is moved down
        // by that background's height so the status bar does not cover it.
        if (statusBg.getVisibility() == View.VISIBLE) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) quickBackView.getLayoutParams();
            layoutParams.topMargin += statusBg.getLayoutParams().height;
            quickBackView.setLayoutParams(layoutParams);
            // Tapping the status bar scrolls to the bottom (right half) or the top (left half)
            statusBg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int width = SysUtil.getDisplayMetrics(getActivity()).widthPixels;
                    if (event.getX() >= width / 2) {
                        scrollTo(99999);
                    } else {
                        scrollTo(0);
                    }
                    // Returning false does not consume the touch, so other handling of the event
                    // still takes place.
                    return false;
                }
            });
        }

        quickBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        toolBar = (ViewPager) theView.findViewById(R.id.toolBar);
        setToolBar();

        // Article files are cached in the "articles" folder under the MD5 of the article href.
        // onHttpResponsed writes and checks the same key.
        String pathName = FileUtil.getFilePathNameInFilesDir("articles", StringUtil.md5(theArticle.href));
        boolean isFileExists = FileUtil.isFileExists(pathName);
        if (isFileExists) {
            String cache = FileUtil.readString(pathName);
            setWebContent(cache);
        } else {
            // The fetch cannot start yet, because its result is injected by JavaScript into a
            // frame page that is not loaded. onPageFinished starts the fetch once the waiting page
            // has loaded.
            penddingRequest = true;
            setWebContent(null);
        }

        theArticle.updateLastReadTime(theApplication.sqliteUtil);

        refreshLayout = (SwipeRefreshLayout) theView.findViewById(R.id.swipeRefresh);
        // All four progress colors are white, so the spinner is a single color.
        refreshLayout.setColorScheme(R.color.white, R.color.white, R.color.white, R.color.white);
        refreshLayout.setOnRefreshListener(this);

        setSkinColor();
        return returnView;
    }

    /**
     * Builds a new toolbar adapter each time it is called, both from onCreateView and after login,
     * so the buttons reflect the current authority and collected state. Every listener is attached
     * again to the new buttons.
     */
    private void setToolBar() {
        final Activity activity = getActivity();
        final TheApplication theApplication = (TheApplication) activity.getApplication();
        final Article theArticle = currentArticle();

        // The flag computed from the authority value decides what the adapter builds;
        // getAdminButton below returns null when there is no admin button.
        toolBarAdapter = new ToolBarAdapter(getActivity(), theApplication.appData.contextData.authority >= 9);
        toolBar.setAdapter(toolBarAdapter);
        // theArticle may be null when the fragment is detached, and then the collect button is
        // drawn as not collected.
        boolean collect = theArticle != null ? theArticle.collected : false;
        toolBarAdapter.setButtons(collect);

        final ImageButton backButton = toolBarAdapter.getBackButton();
        final ImageButton commentButton = toolBarAdapter.getCommentButton();
        final ImageButton pagePreButton = toolBarAdapter.getPagePreButton();
        final ImageButton pageNextButton = toolBarAdapter.getPageNextButton();
        final ImageButton collectButton = toolBarAdapter.getCollectButton();
        final ImageButton moreButton1 = toolBarAdapter.getMoreButton(0);
        final ImageButton moreButton2 = toolBarAdapter.getMoreButton(1);
        final ImageButton skinButton = toolBarAdapter.getSkinButton();
        final ImageButton fontSmallButton = toolBarAdapter.getFontDecreaseButton();
        final ImageButton fontBigButton = toolBarAdapter.getFontIncreaseButton();
        final ImageButton shareButton = toolBarAdapter.getShareButton();
        final ImageButton listButton = toolBarAdapter.getListButton();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        fontSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(false);
            }
        });

        fontBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(true);
            }
        });

        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCollect();
            }
        });

        moreButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two "more" buttons move the toolbar pager between page 0 and page 1.
                toolBar.setCurrentItem(1);
            }
        });

        moreButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolBar.setCurrentItem(0);
            }
        });

        skinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next skin index is saved in the settings so it persists. The change is then
                // broadcast as "NotifySkinChanged" instead of repainting this view directly.
                int newIndex = SkinManager.nextSkin();
                TheApplication theApplication = (TheApplication) activity.getApplication();
                theApplication.setting.skinIndex = newIndex;
                theApplication.setting.save(theApplication);

                Intent intent = new Intent("NotifySkinChanged");
                activity.sendBroadcast(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkShowShareView();
            }
        });

        pagePreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreArticle();
            }
        });

        pageNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextArticle();
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSimpleList();
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive count opens the comment list. A count of 0 or a negative count, which
                // means the counts have not been fetched yet, goes to the reply box, which needs a
                // login.
                if (currentArticle().commentCount > 0) {
                    showCommentList();
                } else {
                    checkShowReply();
                }
            }
        });

        ImageButton adminButton = toolBarAdapter.getAdminButton();
        if (adminButton != null) {
            adminButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdminButton returns null when the adapter built no admin button, so this
                    // listener is attached only when the button exists.
                    showAdminList();
                }
            });
        }
    }

    /**
     * Switches the already loaded page to the article at currentIndex without reloading the frame.
     * Any content download still running for the old article is cancelled first, so a late answer
     * cannot overwrite the new article. A cached file is injected at once; otherwise the waiting
     * content is shown and a fetch starts.
     */
    private void checkSetWebContentByJs() {
        if (httpEngine != null) {
            httpEngine.clearAndCancel();
            httpEngine = null;
        }

        Article theArticle = currentArticle();
        String pathName = FileUtil.getFilePathNameInFilesDir("articles", StringUtil.md5(theArticle.href));
        boolean isFileExists = FileUtil.isFileExists(pathName);
        if (isFileExists) {
            String cache = FileUtil.readString(pathName);
            setWebContentByJs2(cache, true);
            evaluteScriptWhenLoaded();
        } else {
            setWebContentByJs(ErrorCodeWaiting);
            requestContent();
        }
        theArticle.updateLastReadTime(((TheApplication) getActivity().getApplication()).sqliteUtil);
        showArticleStatistics();
    }

    /**
     * The new size is saved before the page is updated. Both buttons are first enabled at full
     * opacity, then the one at a limit is disabled and drawn at half opacity. At the minimum size
     * only the decrease button is dimmed, and at the maximum only the increase button.
     */
    private void changeFontSize(boolean isIncrease) {
        TheApplication theApplication = (TheApplication) getActivity().getApplication();

        if (isIncrease) {
            theApplication.setting.increaseFontSize();
        } else {
            theApplication.setting.decreaseFontSize();
        }
        theApplication.setting.save(theApplication);

        final ImageButton fontDecrechButton = toolBarAdapter.getFontDecreaseButton();
        final ImageButton fontIncrechButton = toolBarAdapter.getFontIncreaseButton();
        fontDecrechButton.setEnabled(true);
        fontIncrechButton.setEnabled(true);
        fontDecrechButton.setAlpha(1.0f);
        fontIncrechButton.setAlpha(1.0f);
        if (theApplication.setting.isMinFontSize()) {
            fontDecrechButton.setEnabled(false);
            fontDecrechButton.setAlpha(0.5f);
        }
        if (theApplication.setting.isMaxFontSize()) {
            fontIncrechButton.setEnabled(false);
            fontIncrechButton.setAlpha(0.5f);
        }

        // The page's own setFontSize function resizes the text, so the document is not rebuilt.
        String jsString = String.format("javascript:setFontSize(%d);", theApplication.setting.fontSize());
        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;
        handler.sendMessage(message);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onPageEnd in onStop under the same short class name, so the statistics
        // service can time the visit.
        StatService.onPageStart(getActivity(), getCurrentClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }

    /**
     * Repaints the native views for the current skin. It reads refreshLayout, transLayout and
     * toolBar, so it must run only after onCreateView has assigned them. The toolbar buttons are
     * also reset to the current collected state.
     */
    @Override
    protected void setSkinColor() {
        super.setSkinColor();

        int navBgColor = SkinManager.getColor("navBgColor");
        int bodyBgColor = SkinManager.getColor("html.bodyBgColor");
        int toolBarBgColor = SkinManager.getColor("html.toolBarBgColor");

        refreshLayout.setBackgroundColor(navBgColor);
        transLayout.setBackgroundColor(bodyBgColor);
        // The strip is colored only when it was made visible in onCreateView, which happens on
        // KitKat and later.
        if (transLayoutStatusBg != null && transLayoutStatusBg.getVisibility() == View.VISIBLE) {
            transLayoutStatusBg.setBackgroundColor(navBgColor);
        }

        if (this.webView != null) {
            this.webView.setBackgroundColor(bodyBgColor);
        }
        toolBar.setBackgroundColor(toolBarBgColor);
        Article theArticle = currentArticle();
        boolean collect = theArticle != null ? theArticle.collected : false;
        toolBarAdapter.setButtons(collect);
    }

    /**
     * Repaints both the native views and the HTML. The page colors are changed by calling the
     * page's setStyles function with the same skin keys setWebContent puts into frame.html, so the
     * page is not reloaded.
     */
    @Override
    protected void onSkinChanged() {
        setSkinColor();
        if (this.replyController != null) {
            this.replyController.onSkinChanged();
        }

        String headBgColor = SkinManager.getStringValue("html.headBgColor");
        String headTextColor = SkinManager.getStringValue("html.headTextColor");
        String bodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
        String bodyTextColor = SkinManager.getStringValue("html.bodyTextColor");
        String processBgColor = SkinManager.getStringValue("html.procedureBgColor");
        float alpha = SkinManager.getFloatValue("alpha");
        // The link color is fixed and does not depend on the skin; setWebContent uses the same
        // value.
        String linkColor = "#306eab";

        // The argument order must match the page's setStyles parameters: head text, head
        // background, body text, body background, image alpha, link color, procedure background.
        String jsString = String.format("javascript:setStyles('%s','%s','%s','%s',%f,'%s','%s')",
                headTextColor,headBgColor, bodyTextColor, bodyBgColor, alpha, linkColor, processBgColor);
        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;
        handler.sendMessage(message);
    }

    /**
     * Keeps the part after the last dot, so "wwk.read.it.ArticleFragment" becomes
     * "ArticleFragment"; a name without dots is returned unchanged because lastIndexOf gives -1.
     */
    private String getCurrentClassName() {
        String fullClassName = this.getClass().getName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        return className;
    }

    @Override
    public void onStop() {
        super.onStop();
        StatService.onPageEnd(getActivity(), getCurrentClassName());
    }

    /**
     * Each request field is non-null only while its request is running. Its callback sets it back
     * to null, several actions refuse to start while theirs is set, and onDestroy cancels whatever
     * is left.
     */
    private HttpEngine httpEngine;
    private HttpEngine articleInfoRequest;
    private HttpEngine collectRequest;
    private HttpEngine adminRequest;
    private HttpEngine extractRequest;

    /**
     * Cancels every request still running so no callback reaches the destroyed fragment, then
     * unregisters and destroys the WebView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (httpEngine != null) {
            httpEngine.clearAndCancel();
            httpEngine = null;
        }

        if (articleInfoRequest != null) {
            articleInfoRequest.clearAndCancel();
            articleInfoRequest = null;
        }

        if (collectRequest != null) {
            collectRequest.clearAndCancel();
            collectRequest = null;
        }

        if (imageRequestController != null) {
            imageRequestController.clearAndCancel();
            imageRequestController = null;
        }

        if (extractRequest != null) {
            extractRequest.clearAndCancel();
            extractRequest = null;
        }

        if (adminRequest != null) {
            adminRequest.clearAndCancel();
            adminRequest = null;
        }

        unregisterForContextMenu(webView);
        webView.destroy();
    }

    public void recordBookMark() {
        // The article index is written into the script now, before showArticleAtIndex changes
        // currentIndex. The page then calls back theApp.recordBookMark with that index and its
        // current scroll offset, so the offset is stored for the article being left.
        String jsString = String.format("javascript:theApp.recordBookMark(%d,window.pageYOffset)", currentIndex);

        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;
        handler.sendMessage(message);
    }

    /**
     * Copies the article's counters into the toolbar. A negative commentCount means the counts are
     * still unknown; the server is asked for them only after the first page has finished loading
     * and only for articles with a server id above 0.
     */
    private void showArticleStatistics() {
        Article theArticle = currentArticle();
        if (theArticle != null) {
            toolBarAdapter.setCommentCount(theArticle.commentCount);
            toolBarAdapter.setShareCount(theArticle.shareTimes);
            toolBarAdapter.setCollectState(theArticle.collected);

            if (isWebViewDidFinish) {
                if (theArticle.commentCount < 0) {
                    if (theArticle.articleId > 0) {
                        requestArticleInfo();
                    }
                }
            }
        }
    }

    /**
     * Asks the server for read, comment and share counts and collected state. userId is 0 when
     * nobody is logged in. A previous info request is cancelled so only one is running at a time.
     */
    private void requestArticleInfo() {
        final Activity activity = getActivity();
        final TheApplication theApplication = (TheApplication) activity.getApplication();

        int userId = 0;
        if (theApplication.appData.contextData.login) {
            userId = theApplication.appData.contextData.userId;
        }

        if (articleInfoRequest != null) {
            articleInfoRequest.cancel();
        }

        Article article = currentArticle();
        articleInfoRequest = RequestManager.requestArticleInfo(theApplication, theApplication.appData,
                userId, article.articleId, new HttpResponseInterface() {
            @Override
            public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                articleInfoRequest = null;
                String jsonString = responseData.getString();
                if (jsonString != null) {
                    JSONObject json = JsonUtil.createJsonObject(jsonString);
                    if (JsonUtil.getBoolean(json, "success", false)) {
                        int readTimes = JsonUtil.getInt(json, "readTimes", 0);
                        int commentCount = JsonUtil.getInt(json, "commentCount", 0);
                        int shareTimes = JsonUtil.getInt(json, "shareTimes", 0);
                        boolean collected = JsonUtil.getBoolean(json, "collected", false);

                        // The fields are written into the in-memory Article returned by
                        // currentArticle(). Only the thumbnail URL is saved to the database, and
                        // only when it changed.
                        Article theArticle = currentArticle();
                        theArticle.commentCount = commentCount;
                        theArticle.shareTimes = shareTimes;
                        theArticle.readTimes = readTimes;
                        theArticle.collected = collected;

                        String thumbnailUrl = JsonUtil.getString(json, "thumbnailUrl");
                        if (thumbnailUrl != null && !thumbnailUrl.equals(theArticle.thumbnailUrl)) {
                            theArticle.updateSetThumbnailUrl(theApplication.sqliteUtil, thumbnailUrl);
                        }

                        // The toolbar can only be updated on the main thread, so the refresh is
                        // posted to the activity's main looper.
                        Handler handler = new Handler(activity.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showArticleStatistics();
                            }
                        });

                        // The read count is also pushed into the page through its setReadTimes
                        // function.
                        String jsString = String.format("javascript:setReadTimes(%d);", readTimes);
                        Message message = new Message();
                        message.what = ArticleFragment.KWebLoadDataOrUrl;
                        message.obj = jsString;
                        ArticleFragment.this.handler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Adds or removes the current article from the user's collection, depending on its current
     * flag. While a collect request is running a wait toast is shown and the tap is ignored.
     * Without a login the login screen is shown instead and a LoginController is created on first
     * use.
     */
    private void switchCollect() {
        final Activity activity = getActivity();

        if (collectRequest != null) {
            CustomDialog.showToast(activity, "请稍候操作");
            return;
        }

        final TheApplication theApplication = (TheApplication) activity.getApplication();
        if (!theApplication.appData.contextData.login) {
            if (loginController == null) {
                loginController = new LoginController(theApplication, theApplication.appData, theApplication.sqliteUtil);
            }
            loginController.showLogin(getActivity());
        } else {
            final Article theArticle = currentArticle();
            boolean addCollect = !theArticle.collected;
            int userId = theApplication.appData.contextData.userId;
            collectRequest = RequestManager.submitCollect(theApplication, theApplication.appData, userId, theArticle.articleId, addCollect, new HttpResponseInterface() {
                @Override
                public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                    boolean success = false;
                    collectRequest = null;
                    String jsonString = responseData.getString();
                    if (jsonString != null) {
                        JSONObject json = JsonUtil.createJsonObject(jsonString);
                        success = JsonUtil.getBoolean(json, "success", false);
                    }

                    Handler handler = new Handler(activity.getMainLooper());
                    final boolean finalSuccess = success;
                    // Captures the direction chosen at tap time, so the toast reports the action
                    // that was sent even if the article's flag changed meanwhile.
                    final boolean finalAddCollect = addCollect;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalSuccess) {
                                Article article = currentArticle();
                                // Only a successful removal is broadcast as
                                // "NotifyDecollectArticle" with the article id; adding is not
                                // broadcast.
                                if (!finalAddCollect) {
                                    Intent intent = new Intent("NotifyDecollectArticle");
                                    intent.putExtra("articleId", article.articleId);
                                    activity.sendBroadcast(intent);
                                }
                                article.collected = finalAddCollect;
                                showArticleStatistics();
                            }
                            // Picks one of four messages: add or remove, each with success or
                            // failure. The message is shown even when the request failed.
                            int messageId = 0;
                            if (finalAddCollect) {
                                messageId = finalSuccess? R.string.collectSuccess : R.string.collectFail;
                            } else {
                                messageId = finalSuccess? R.string.decollectSuccess : R.string.decollectFail;
                            }

                            CustomDialog.showToast(activity, activity.getString(messageId));
                        }
                    });
                }
            });
        }
    }

    /**
     * The link carries a "web:" prefix, which the context menu and shouldOverrideUrlLoading remove
     * before use.
     */
    private String getProvenanceWithUrl() {
        Article theArticle = currentArticle();
        return String.format("来自: <a href='web:%s'>%s</a>", theArticle.getProvenanceUrl(), theArticle.getProvenanceName());
    }

    private List<String> imageUrlArray;

    /**
     * Reads attributes from one img tag into a map that holds only the attributes found. Each
     * pattern uses the back-reference \1 so the value ends with the same kind of quote it began
     * with: in <img class="a" src='x.png'>, src is x.png. In src, "&amp;" is turned back into "&"
     * before URL-encoding.
     */
    private HashMap<String, String> imgInfoDicWithImgString(String imgString) {
        String src = StringUtil.captureByMatchingFirst(imgString, "^.*?\\s+src=([\"\'])(.*?)\\1.*?$", 2);
        if (src != null) {
            src = StringUtil.urlStringEncode(src.replaceAll("&amp;", "&"));
        }
        String className = StringUtil.captureByMatchingFirst(imgString, "^.*?class=([\"\'])(.*?)\\1.*?$", 2);
        String onclick = StringUtil.captureByMatchingFirst(imgString, "^.*?onclick=([\"\'])(.*?)\\1.*?$", 2);
        String id = StringUtil.captureByMatchingFirst(imgString, "^.*?id=([\"\'])(.*?)\\1.*?$", 2);
        String alt = StringUtil.captureByMatchingFirst(imgString, "^.*?alt=([\"\'])(.*?)\\1.*?$", 2);
        String title = StringUtil.captureByMatchingFirst(imgString, "^.*?title=([\"\'])(.*?)\\1.*?$", 2);
        HashMap<String, String> imgInfo = new HashMap<String, String>();
        if (src != null) {
            imgInfo.put("src", src);
        }
        if (alt != null) {
            imgInfo.put("alt", alt);
        }
        if (id != null) {
            imgInfo.put("id", id);
        }
        if (className != null) {
            imgInfo.put("class", className);
        }
        if (onclick != null) {
            imgInfo.put("onclick", onclick);
        }
        if (title != null) {
            imgInfo.put("title", title);
        }
        return imgInfo;
    }

    /**
     * Prepares raw article HTML for frame.html. It moves the first title into the article when the
     * article has none and removes title tags. It replaces every img tag with the image.html
     * template pointing at a local file, adds a click handler to every video tag, and moves a
     * provenance tag into the article's source fields. Null or empty content is returned
     * unchanged.
     */
    private String filteBodyContent(String content) {
        if (content == null || content.length() == 0) {
            return content;
        }
        Article theArticle = currentArticle();

        String title = StringUtil.captureByMatchingFirst(content, "<title>(.*?)<\\/title>", 1);
        if (title != null && title.length() > 0) {
            if (theArticle.title == null || theArticle.title.length()==0) {
                theArticle.title = title;
            }
            content = content.replaceAll("<title>(.*?)<\\/title>", "");
        }
        // The lookbehind (?<!noparse) skips tags whose text right before ">" is "noparse", so such
        // images keep their original markup.
        List<String> imgList = StringUtil.stringsByMatching(content, "<img[^>]*\\s+src[^>]+(?<!noparse)>");
        if (imgList != null) {
            String defaultIconPath = FileUtil.getFilePathNameInAssetsDir("template", "default_icon.png");
            // imageUrlArray is created once and keeps collecting source URLs across all articles
            // shown by this fragment.
            if (imageUrlArray == null) {
                imageUrlArray = new ArrayList<String>();
            }

            Activity activity = getActivity();
            for (String imgString : imgList) {
                HashMap<String, String> attributes = imgInfoDicWithImgString(imgString);
                String noParse = attributes.get("noparse");
                if (noParse != null) {
                    continue;
                }
                String src = attributes.get("src");
                if (src == null) {
                    continue;
                }
                imageUrlArray.add(src);

                String onclick = attributes.get("onclick");
                String id = attributes.get("id");
                String className = attributes.get("class");
                String alt = attributes.get("alt");
                String title1 = attributes.get("title");

                String newSrc = src;
                String imgName = "";
                // A cached image is shown straight from its cache path. An uncached one shows the
                // bundled default icon and gets a name, so setImgSrcByName can swap in the real
                // file once ImageRequestController has downloaded it.
                String pathName = ImageLoaderHelper.getImageCachePathName(src);
                boolean isFileExists = FileUtil.isFileExists(pathName);
                // Uncached images show the default icon until loaded by name
                if (!isFileExists) {
                    imgName = ImageLoaderHelper.getImageCacheName(src);
                    newSrc = defaultIconPath;
                } else {
                    newSrc = pathName;
                }
                // Without its own onclick, tapping the image opens the photo viewer on the cache
                // path. The path is set even when the file has not been downloaded yet.
                if (onclick == null) {
                    onclick = "javascript:theApp.showPhotoView('" + pathName + "')";
                }
                HashMap<String, String> replaceValueDictionary = new HashMap<String, String>();
                replaceValueDictionary.put("$src$", newSrc);
                replaceValueDictionary.put("$origion_src$", src);
                replaceValueDictionary.put("$error_src$", defaultIconPath);
                // Every placeholder gets an empty string for a missing attribute instead of null,
                // because String.replace would throw on a null replacement.
                replaceValueDictionary.put("$name$", imgName != null ? imgName : "");
                replaceValueDictionary.put("$onclick$", onclick != null ? onclick : "");
                replaceValueDictionary.put("$id$", id != null ? id : "");
                replaceValueDictionary.put("$class$", className != null ? className : "");
                replaceValueDictionary.put("$alt$", alt != null ? alt : "");
                replaceValueDictionary.put("$title$", title1 != null ? title1 : "");

                String imgContent = loadTemplate(activity, "image.html", replaceValueDictionary);
                // Replaces every occurrence of this exact tag text, so identical img tags are
                // rewritten by the first pass.
                content = content.replace(imgString, imgContent);
            }
        }
        // Every "<video" opening gets an onClick that passes the page's getVideoSrc result to
        // theApp.playVideo with an empty poster.
        String videoReplacement = "onClick=\"javascript:theApp.playVideo('',getVideoSrc(this));\"";
        String newVideoTag = "<video" + " " + videoReplacement;
        content = content.replace("<video", newVideoTag);

        List<String> matchList = StringUtil.capturesByMatchingFirst(content, "<provenance\\s+url='(.*?)'\\s+name='(.*?)'\\s*\\/?>");
        if (matchList.size() >= 2) {
            String url = matchList.get(1);
            String name = matchList.get(2);
            theArticle.setProvenanceUrl(url);
            theArticle.setProvenanceName(name);
            content = content.replaceAll("<provenance\\s+url='(.*?)'\\s+name='(.*?)'\\s*\\/?>", "");
        }
        return content;
    }

    /**
     * Makes text safe to place inside a single-quoted JavaScript string in a javascript: URL. Line
     * breaks become "<hidden>" markers. Backslashes are doubled before quotes are escaped; in the
     * other order, the backslash added before each quote would be doubled as well. Example: it's
     * a\b becomes it\'s a\\b.
     */
    private String filteWebContentUsedForJs(String content) {
        if (content == null) {
            return content;
        }

        content = content.replace("\r\n", "<hidden>");
        content = content.replace("\n", "<hidden>");
        content = content.replace("\r", "<hidden>");
        content = content.replace("\\", "\\\\");
        content = content.replace("'", "\\'");
        return content;
    }

    /**
     * Builds the complete first page from frame.html. Null content, or content that filtering
     * turns to null, produces the waiting page with an empty footer. The page is sent through the
     * handler, which sees that no WebView is set up yet and loads it as HTML.
     */
    private void setWebContent(String content) {
        String bodyContent = null;
        String bottomContent = null;
        if (content != null) {
            bodyContent = filteBodyContent(content);
            bottomContent = getProvenanceWithUrl();
        }
        if (content == null || bodyContent == null) {
            bodyContent = loadTemplate(getActivity(), "waiting.html", null);
            bottomContent = "";
        }
        Article theArticle = currentArticle();

        TheApplication theApplication = (TheApplication) getActivity().getApplication();

        int fontSize = theApplication.setting.fontSize();
        // Sizes are derived from the body size: for a setting of 16, the top line is 12, the
        // heading 21, the body 16 and the footer 14.
        String headTopFontSize = String.valueOf(fontSize - 4);
        String headFontSize = String.valueOf(fontSize + 5);
        String bodyFontSize = String.valueOf(fontSize);
        String bottomFontSize = String.valueOf(fontSize - 2);

        String dateTime = DateTimeUtil.getTimeElapse(theArticle.datetime);
        String readTimes = "";
        // A read count of 0 or less leaves the field empty instead of showing 0.
        if (theArticle.readTimes > 0) {
            readTimes = "" + theArticle.readTimes;
        }

        String headBgColor = SkinManager.getStringValue("html.headBgColor");
        String headTextColor = SkinManager.getStringValue("html.headTextColor");
        String bodyBgColor = SkinManager.getStringValue("html.bodyBgColor");
        String bodyTextColor = SkinManager.getStringValue("html.bodyTextColor");
        String procedureBgColor = SkinManager.getStringValue("html.procedureBgColor");

        float alpha = SkinManager.getFloatValue("alpha");
        String csAlpha = "" + alpha;
        String linkColor = "#306eab";
        String category = theApplication.rootCategory.getCategoryName(theArticle.categoryCode);

        HashMap<String, String> replaceValueDictionary = new HashMap<String, String>();
        replaceValueDictionary.put("$head_top_font_size$", headTopFontSize);
        replaceValueDictionary.put("$head_font_size$", headFontSize);
        replaceValueDictionary.put("$body_font_size$", bodyFontSize);
        replaceValueDictionary.put("$bottom_font_size$", bottomFontSize);
        replaceValueDictionary.put("$body_font_color$", bodyTextColor);
        replaceValueDictionary.put("$head_font_color$", headTextColor);
        replaceValueDictionary.put("$head_bg_color$", headBgColor);
        replaceValueDictionary.put("$body_bg_color$", bodyBgColor);
        replaceValueDictionary.put("$image_opacity$", csAlpha);
        replaceValueDictionary.put("$link_color$", linkColor);
        replaceValueDictionary.put("$procedure_bg_color$", procedureBgColor);
        replaceValueDictionary.put("$category$", category);
        replaceValueDictionary.put("$page_number$", "1/1");
        replaceValueDictionary.put("$title$", theArticle.title);
        replaceValueDictionary.put("$datetime$", dateTime);
        replaceValueDictionary.put("$read_times$", readTimes);
        replaceValueDictionary.put("$body$", bodyContent);
        replaceValueDictionary.put("$bottom$", bottomContent);

        // The application context is used here because only resources are read.
        String rValue = loadTemplate(theApplication, "frame.html", replaceValueDictionary);

        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = rValue;
        handler.sendMessage(message);
    }

    /**
     * A template of the same name in the app's files folder takes precedence over the one in
     * assets. Only "\r\n" pairs are removed, so lone newlines stay. Every occurrence of each key
     * is replaced: "<b>$title$</b>" with $title$ set to "Hi" becomes "<b>Hi</b>". If neither
     * source has the file, the null or empty value is returned and no substitution is done.
     */
    public static String loadTemplate(Context context, String filename, Map<String, String> replaceValueDictionary) {
        String value = FileUtil.readStringFromFiles(filename, "utf-8");
        if (value == null || value.length() == 0) {
            value = FileUtil.readStringFromAssets(context, "template/" + filename, "utf-8");
        }

        if (value != null && value.length() > 0) {
            value = value.replace("\r\n", "");
            if (replaceValueDictionary != null) {
                for (Iterator<Map.Entry<String, String>> it = replaceValueDictionary.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    String v = entry.getValue();
                    value = value.replace(key, v);
                }
            }
        }
        return value;
    }

    /**
     * Shows the waiting page for ErrorCodeWaiting and otherwise the error page for the given code.
     * The refresh link is shown only for 200, 408, 409 and 0. For example 404 hides it and 0 shows
     * it. A 200 reaches this point when the answer lacked the "<meta valid>" marker.
     */
    private void setWebContentByJs(int responseCode) {
        String jsContent = null;
        if (responseCode == ErrorCodeWaiting) {
            jsContent = loadTemplate(getActivity(), "waiting.html", null);
        } else {
            String displayRefresh = "none";
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_CONFLICT || responseCode == 0) {
                displayRefresh = "inline";
            }
            Article article = currentArticle();
            Map<String, String> replaceValueDictionary = new HashMap<String, String>();
            replaceValueDictionary.put("$display_refresh$", displayRefresh);
            replaceValueDictionary.put("$href$", article.href != null ? article.href : "");
            replaceValueDictionary.put("$error_code$", "" + responseCode);

            jsContent = loadTemplate(getActivity(), "error.html", replaceValueDictionary);
        }
        setWebContentByJs2(jsContent, false);
    }

    /**
     * Replaces the title, body and footer of the loaded frame through the page's
     * setTitleBodyBottom, instead of reloading. Only real content (isValidContent) goes through
     * body filtering and gets the provenance footer. Template pages are passed through as they
     * are, apart from the JavaScript escaping.
     */
    private void setWebContentByJs2(String webContent, boolean isValidContent) {
        String webContentUsedForJs = isValidContent ? filteBodyContent(webContent) : webContent;
        webContentUsedForJs = filteWebContentUsedForJs(webContentUsedForJs);
        String bottomContent = isValidContent ? filteWebContentUsedForJs(getProvenanceWithUrl()) : "";

        Article theArticle = currentArticle();
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        String category = theApplication.rootCategory.getCategoryName(theArticle.categoryCode);
        String dateTime = DateTimeUtil.getTimeElapse(theArticle.datetime);

        String jsFormatString = "javascript:setTitleBodyBottom('%s','%s','%s','%s','%s','%s','%d');";
        // The arguments follow the page function's order: category, escaped title, elapsed time,
        // fixed page "1/1", body, footer, read count. The read count is formatted with %d and
        // inserted as a quoted string.
        String jsString = String.format(jsFormatString, category, filteWebContentUsedForJs(theArticle.title), dateTime, "1/1", webContentUsedForJs, bottomContent, theArticle.readTimes);

        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;

        handler.sendMessage(message);
    }

    /**
     * Cancels any running content download before starting a new one, so at most one answer
     * arrives. This fragment is the callback, which lands in onHttpResponsed.
     */
    private void requestContent() {
        if (httpEngine != null) {
            httpEngine.clearAndCancel();
            httpEngine = null;
        }
        Article theArticle = currentArticle();
        String href = theArticle.href;
        int articleId = theArticle.articleId;
        String title = theArticle.title;

        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        httpEngine = RequestManager.requestArticle(theApplication, theApplication.appData, articleId, href, title, this);
    }

    /**
     * Handles the article download. Only a body containing "<meta valid>" counts as content: it is
     * shown with the marker removed, and the raw bytes, marker included, are written to the cache
     * file. Without valid content the error page is shown, except when a cached copy exists; in
     * that case the page already on screen stays, for example when pull-to-refresh fails on a
     * cached article.
     */
    @Override
    public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
        httpEngine = null;
        byte[] data = responseData != null ? responseData.bytes : null;
        Article theArticle = currentArticle();
        String webContent = null;
        if (data != null) {
            try {
                int length = responseData.getBytesSize();
                if (length > 0) {
                    // Only the first getBytesSize() bytes are decoded as UTF-8, because the byte
                    // array may be longer than the data it holds.
                    String valueString = new String(data, 0, length, "utf-8");
                    // Only content marked as valid is shown and cached
                    if (valueString.length() > 0 && valueString.indexOf("<meta valid>") >= 0) {
                        webContent = valueString.replace("<meta valid>", "");
                    }
                    String key = StringUtil.md5(theArticle.href);
                    if (key != null) {
                        if (webContent != null && webContent.length() > 0) {
                            String pathName = FileUtil.getFilePathNameInFilesDir("articles", key);
                            FileUtil.write(pathName, data, length, false);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs on the download thread: the reader may have been closed meanwhile, leaving nothing
        // to show.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        theArticle.updateLastReadTime(((TheApplication) activity.getApplication()).sqliteUtil);
        if (webContent != null && webContent.length() > 0) {
            setWebContentByJs2(webContent, true);
            evaluteScriptWhenLoaded();
        } else {
            String key = StringUtil.md5(theArticle.href);
            boolean fileExist = false;
            if (key != null) {
                String pathName = FileUtil.getFilePathNameInFilesDir("articles", key);
                fileExist = FileUtil.isFileExists(pathName);
            }
            if(!fileExist){
                setWebContentByJs(responseData.errorCode);
            }
        }
        // The refresh spinner is stopped for every outcome that gets this far, through the handler
        // because the change must happen on the main thread.
        handler.sendEmptyMessage(ArticleFragment.KResetRefreshing);
    }

    /**
     * Set when onCreateView had no cached file, so the content fetch waits for the first
     * onPageFinished.
     */
    private boolean penddingRequest;
    /**
     * Set once on the first onPageFinished and never reset, so later JavaScript page updates do
     * not repeat the first-load steps; showArticleStatistics also waits for it before asking for
     * counts.
     */
    private boolean isWebViewDidFinish;
    private ImageRequestController imageRequestController;
    private LoginController loginController;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file://")) {
                String name = url.replace("file://" + FileUtil.getFilePathNameInFilesDir(null), "");
                if (name.equals("refresh")) {
                    setWebContentByJs(ErrorCodeWaiting);
                    requestContent();
                }
            } else if (url.startsWith(JSCallLoadImage)) {
                // "jscall::loadImage::a.png;;b.png" queues a.png and b.png. Empty pieces, such as
                // the one after a trailing ";;", are skipped. A single controller, created on
                // first use, handles every request.
                String src = url.substring(JSCallLoadImage.length());
                String[] srcs = src.split(";;");
                for (String filename : srcs) {
                    if (filename.length() > 0) {
                        if (imageRequestController == null) {
                            imageRequestController = new ImageRequestController();
                            imageRequestController.imageRequestInterface = ArticleFragment.this;
                        }
                        imageRequestController.addRequestUrl(filename);
                    }
                }
            } else {
                // A "web:" prefix is removed, and http or https links open in WebActivity. Every
                // other URL is ignored. Returning true in all cases means the WebView never
                // navigates away from the article page by itself.
                String href = url;
                if (href.startsWith("web:")) {
                    href = href.replace("web:", "");
                }
                if (href.startsWith("http")) {
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", href);
                    startActivity(intent);
                }
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isWebViewDidFinish) {
                isWebViewDidFinish = true;
                if (penddingRequest) {
                    penddingRequest = false;
                    requestContent();
                }
                evaluteScriptWhenLoaded();
                showArticleStatistics();

                theView.removeView(transLayout);
            }
        }
    };

    /**
     * Custom views such as full-screen video are ignored. JavaScript alerts are logged and then
     * left to the default handling by returning false.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.d("onJsAlert", message);
            return false;
        }
    };

    /**
     * Message codes handled by WeakHandler: load page or run script, announce a saved picture,
     * stop the refresh spinner.
     */
    private final static int KWebLoadDataOrUrl = 0;
    private final static int KSavePictureSuccess = 1;
    private final static int KResetRefreshing = 2;

    // Applies web updates on the main thread; the first load sets up the WebView
    private static class WeakHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the fragment in memory after it is
         * gone.
         */
        private WeakReference<Object> mObj;

        public void setObjWeakRef(Object obj) {
            mObj = new WeakReference<Object>(obj);
        }

        public Object getObjWeakRef() {
            return mObj.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ArticleFragment articleFragment = (ArticleFragment) getObjWeakRef();
            switch (msg.what) {
                case ArticleFragment.KWebLoadDataOrUrl: {
                    final String messageContent = (String) msg.obj;
                    // The first load message must carry the full HTML page. onCreateView sends it
                    // before anything else can, and it is loaded as data with the WebView set up
                    // at that point. Every later message is passed to loadUrl, which runs
                    // "javascript:" strings in the page.
                    if (articleFragment.webView == null) {
                        articleFragment.webView = (MyWebView) articleFragment.theView.findViewById(R.id.webView);
                        articleFragment.webView.setWebViewClient(articleFragment.webViewClient);
                        articleFragment.webView.setWebChromeClient(articleFragment.webChromeClient);
                        articleFragment.webView.setOnTouchListener(articleFragment);
                        articleFragment.registerForContextMenu(articleFragment.webView);
                        WebSettings webSettings = articleFragment.webView.getSettings();
                        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        webSettings.setJavaScriptEnabled(true);
                        // Registers this fragment as "theApp", the object through which the page
                        // calls the @JavascriptInterface methods.
                        articleFragment.webView.addJavascriptInterface(articleFragment, "theApp");
                        articleFragment.webView.scrollChangedCallback = articleFragment;
                        articleFragment.webView.hideSystemActions = true;
                        articleFragment.webView.myWebViewInterface = articleFragment;
                        articleFragment.webView.customActionMeuRes = R.menu.menu1;
                        articleFragment.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                        // The files folder is the base URL, so relative image paths resolve there,
                        // and shouldOverrideUrlLoading can recognize "refresh" by removing this
                        // prefix.
                        articleFragment.webView.loadDataWithBaseURL("file://"+FileUtil.getFilePathNameInFilesDir(null), messageContent, "text/html", "utf-8", null);
                        // Called again now that the WebView exists, so it also gets the skin
                        // background.
                        articleFragment.setSkinColor();
                    } else {
                        articleFragment.webView.loadUrl(messageContent);
                    }
                    break;
                }
                case ArticleFragment.KSavePictureSuccess: {
                    CustomDialog.showToast(articleFragment.getActivity(), articleFragment.getString(R.string.saveSuccess));
                    break;
                }
                case ArticleFragment.KResetRefreshing: {
                    SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) articleFragment.theView.findViewById(R.id.swipeRefresh);
                    refreshLayout.setRefreshing(false);
                    break;
                }
            }
        }
    }

    private WeakHandler handler = new WeakHandler();

    /**
     * Called by the page through recordBookMark(), and directly from the scroll callback. It saves
     * the offset for the article at the given index, which can differ from the one now on screen.
     */
    @JavascriptInterface
    public void recordBookMark(int index, int offset) {
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        Article theArticle = getArticleAtIndex(index);
        theArticle.updateBookmarkOffset(theApplication.sqliteUtil, offset);
    }

    @JavascriptInterface
    public void playVideo(String videoPoster, String videoUrl) {
        if (videoUrl != null && videoUrl.length() > 0 && videoUrl.startsWith("http")) {
            Article theArticle = currentArticle();
            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
            intent.putExtra("videoUrl", videoUrl);
            intent.putExtra("title", theArticle.title);
            startActivity(intent);
        }
    }

    @JavascriptInterface
    public void showPhotoView(String filePath) {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("filePath", filePath);
        // Request code 0 is shared with the article list, so an OK result with an "index" extra is
        // handled by onActivityResult as an article choice.
        startActivityForResult(intent, 0);
        SysUtil.runPresentAnimation(activity);
    }

    /**
     * Runs after content is injected: scrolls to the saved bookmark offset, calls the page's
     * afterLoad and, when the server setting enables banners, its showFooter.
     */
    private void evaluteScriptWhenLoaded() {
        Article theArticle = currentArticle();
        String jsString = String.format("javascript:window.scrollTo(0,%d);afterLoad();", theArticle.bookmarkOffset);
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        if (theApplication.appData.serverSetting.showAdBanner) {
            jsString += "showFooter();";
        }

        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;
        handler.sendMessage(message);
    }

    private void scrollTo(int y) {
        String jsString = String.format("javascript:window.scrollTo(0,%d);", y);

        Message message = new Message();
        message.what = ArticleFragment.KWebLoadDataOrUrl;
        message.obj = jsString;
        handler.sendMessage(message);
    }

    /**
     * An empty or null URL from the page falls back to the server's default thumbnail, so the
     * share view always receives a thumbnail URL.
     */
    @JavascriptInterface
    public void showShareViewWithImageUrl(String imageUrl) {
        final Article theArticle = currentArticle();
        if (imageUrl != null && imageUrl.length() > 0) {
            theArticle.thumbnailUrl = imageUrl;
        } else {
            TheApplication theApplication = ((TheApplication)getActivity().getApplication());
            theArticle.thumbnailUrl = theApplication.appData.serverSetting.defaultThumbnail;
        }
        showShareView();
    }

    /**
     * Without a thumbnail the page is asked for its first image, and it answers through
     * showShareViewWithImageUrl, which opens the share view. With a thumbnail the share view opens
     * at once.
     */
    private void checkShowShareView() {
        Article theArticle = currentArticle();
        if (theArticle.thumbnailUrl == null || theArticle.thumbnailUrl.length() == 0) {
            String jsString = "javascript:theApp.showShareViewWithImageUrl(getFirstImgSrc());";

            Message message = new Message();
            message.what = ArticleFragment.KWebLoadDataOrUrl;
            message.obj = jsString;
            handler.sendMessage(message);
        } else {
            showShareView();
        }
    }

    /**
     * Builds the share link from a server-supplied format. Articles with a server id fill "$id$"
     * with the Base64 of the id. Others fill "$url$" with the Base64 of the href. The brief
     * description is stripped of tags and trimmed, so "<p>Hi</p> " becomes "Hi".
     */
    private void showShareView() {
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        String queryFormat = theApplication.appData.serverSetting.shareArticleUriFormatId;
        String queryFormatUrl = theApplication.appData.serverSetting.shareArticleUriFormatUrl;

        Article theArticle = currentArticle();

        String uri;
        if (theArticle.articleId > 0) {
            uri = queryFormat.replace("$id$", StringUtil.base64Encode("" + theArticle.articleId));
        } else {
            uri = queryFormatUrl.replace("$url$", StringUtil.base64Encode(theArticle.href));
        }
        String uriString = String.format("http://%s/%s", HelloJni.getServer(), uri);
        String briefDesc = theArticle.briefDesc;
        briefDesc = briefDesc.replaceAll("<[^>]+>", "");
        briefDesc = briefDesc.trim();

        ShareController controller = ShareController.getInstance(getActivity());
        controller.showShareView(theView);
        controller.setShareFileds(uriString, theArticle.title, briefDesc, theArticle.thumbnailUrl, theArticle.articleId);
        controller.responseInterface = new BlockOInterface() {
            @Override
            public void onBlockCallBack(Object object) {
                // A successful share adds one to the local count and the toolbar; nothing is
                // saved.
                boolean shareResult = (Boolean)object;
                if (shareResult) {
                    Article theArticle = currentArticle();
                    theArticle.shareTimes += 1;
                    toolBarAdapter.setShareCount(theArticle.shareTimes);
                }
            }
        };
    }

    /**
     * Draws the current article into a bitmap shown in the snapshot view before the content
     * changes, so the old page can slide out while the new one slides in.
     */
    private void takeSnapshotView() {
        View mainView = theView.findViewById(R.id.main);
        View snapshotView = theView.findViewById(R.id.snapshot);

        Bitmap bitmap = Bitmap.createBitmap(mainView.getWidth(), mainView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        mainView.draw(canvas);

        ImageView snapshotImageView = (ImageView) snapshotView;
        snapshotImageView.setImageBitmap(bitmap);
    }

    /**
     * Moving to a later article (isLeftToRight) slides the main view in from the right, from +100%
     * to 0, while the snapshot leaves to the left, from 0 to -100%. The reverse direction mirrors
     * both. Both animations last 300 ms and start together.
     */
    private void playAnimation(boolean isLeftToRight) {
        ViewGroup mainGroup = (ViewGroup) theView.findViewById(R.id.main);

        AnimationSet mainAnimSet = new AnimationSet(true);

        TranslateAnimation transAnim1 = null;
        if (isLeftToRight) {
            transAnim1 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        } else {
            transAnim1 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        }
        transAnim1.setDuration(300);
        mainAnimSet.addAnimation(transAnim1);
        mainGroup.startAnimation(mainAnimSet);


        AnimationSet swapAnimSet = new AnimationSet(true);

        TranslateAnimation transAnim2 = null;
        if (isLeftToRight) {
            transAnim2 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        } else {
            transAnim2 = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        }
        transAnim2.setDuration(300);
        swapAnimSet.addAnimation(transAnim2);

        View swapGroup = theView.findViewById(R.id.snapshot);
        swapGroup.startAnimation(swapAnimSet);
    }

    final int RIGHT = 0;
    final int LEFT = 1;

    private GestureDetector.OnGestureListener onGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    float offsetX = e2.getX() - e1.getX();
                    float offsetY = e2.getY()-e1.getY();

                    // Horizontal swipe switches to the previous or next article
                    if (Math.abs(offsetY) < 200) {
                        if (offsetX > 200) {
                            showPreArticle();
                        } else if (offsetX < -200) {
                            showNextArticle();
                        }
                    }
                    return true;
                }
            };

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.performClick();
        return gestureDetector.onTouchEvent(motionEvent);
    }


    /**
     * At the first article, going back leaves the reader instead of wrapping around.
     */
    private void showPreArticle() {
        if (currentIndex > 0) {
            showArticleAtIndex(currentIndex - 1);
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * At the last article a "no more" toast is shown; the list does not wrap.
     */
    private void showNextArticle() {
        if (currentIndex < articleList.size() - 1) {
            showArticleAtIndex(currentIndex + 1);
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.noMoreArticle), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The order matters. The bookmark script is queued with the old index, and the old page is
     * captured before the index changes. Only then is the new article loaded and the slide played.
     * Choosing the index already shown does nothing.
     */
    public void showArticleAtIndex(int index) {
        if (currentIndex != index) {
            recordBookMark();

            boolean isLeftToRight = index > currentIndex;
            takeSnapshotView();
            currentIndex = index;
            checkSetWebContentByJs();
            playAnimation(isLeftToRight);
        }
    }

    /**
     * The list is handed over through a static field, not the Intent. The chosen index comes back
     * in onActivityResult under request code 0.
     */
    private void showSimpleList() {
        Activity activity = getActivity();
        Intent intent = new Intent(activity, SimpleArticleListActivity.class);
        intent.putExtra("index", currentIndex);
        SimpleArticleListActivity.articleList = articleList;
        startActivityForResult(intent, 0);
        SysUtil.runPresentAnimation(activity);
    }

    /**
     * The url and id are read when the menu opens, so the actions apply to that article. Choice 0
     * opens a second menu to push the article, 1 deletes it on the server, and 2 opens the
     * category picker under request code 1. The push and delete choices refuse to start while
     * another admin request is running.
     */
    private void showAdminList() {
        final String url = currentArticle().href;
        final int articleId = currentArticle().articleId;
        CustomDialog.showMenuItems(getActivity(), R.string.selectOperate, R.array.adminChoices, new BlockOInterface() {
            @Override
            public void onBlockCallBack(Object object) {
                int index = (Integer) object;
                if (index == 0) {
                    CustomDialog.showMenuItems(getActivity(), R.string.selectOperate, R.array.pushChoices, new BlockOInterface() {
                        @Override
                        public void onBlockCallBack(Object object) {
                            if (adminRequest != null) {
                                CustomDialog.showToast(getActivity(), "请稍候操作");
                                return;
                            }
                            int index2 = (Integer) object;
                            TheApplication theApplication = (TheApplication) getActivity().getApplication();
                            adminRequest = RequestManager.submitAdminPushArticleContent(getActivity(), theApplication.appData,
                                    articleId, index2, new HttpResponseInterface() {
                                @Override
                                public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                                    adminRequest = null;
                                    String jsonString = responseData.getString();
                                    CustomDialog.showToastAsync(getActivity(), jsonString);
                                }
                            });

                        }
                    });
                } else if (index == 1) {
                    if (adminRequest != null) {
                        CustomDialog.showToast(getActivity(), "请稍候操作");
                        return;
                    }
                    TheApplication theApplication = (TheApplication) getActivity().getApplication();
                    adminRequest = RequestManager.submitAdminDeleteArticleContent(getActivity(), theApplication.appData,
                            url, new HttpResponseInterface() {
                        @Override
                        public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                            adminRequest = null;
                            String jsonString = responseData.getString();
                            CustomDialog.showToastAsync(getActivity(), jsonString);
                        }
                    });
                    adminRequest.setResponseSynchronized(true);
                } else if (index == 2) {
                    Intent intent = new Intent(getActivity(), SimpleCategoryListActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    private ReplyController replyController;

    /**
     * Requires a login and shows the login screen otherwise. The reply controller is created once;
     * its callback adds one to the local comment count on success. Its article id is set every
     * time, so replies go to the article now shown.
     */
    private void checkShowReply() {
        TheApplication theApplication = (TheApplication) getActivity().getApplication();
        if (!theApplication.appData.contextData.login) {
            if (loginController == null) {
                loginController = new LoginController(theApplication, theApplication.appData, theApplication.sqliteUtil);
            }
            loginController.showLogin(getActivity());
        } else {
            if (replyController == null) {
                replyController = new ReplyController(getActivity());
                replyController.setResponseBlock(new BlockOInterface() {
                    @Override
                    public void onBlockCallBack(Object object) {
                        boolean success = (Boolean)object;
                        if (success) {
                            Article theArticle = currentArticle();
                            theArticle.commentCount += 1;
                            toolBarAdapter.setCommentCount(theArticle.commentCount);
                        }
                    }
                });
            }

            Article theArticle = currentArticle();
            this.replyController.articleId = theArticle.articleId;
            this.replyController.showReplyView(theView);
        }
    }

    /**
     * Sends the selected text as an excerpt of the article. While an excerpt request is running a
     * wait toast is shown instead, and without a login the login screen is shown. A failure uses
     * the server's message when it has one and a fixed text otherwise.
     */
    private void checkSubmitExtract(final Activity activity, final TheApplication theApplication, final Article theArticle, String selectedText) {
        if (extractRequest != null) {
            CustomDialog.showToast(getActivity(), "请稍候操作");
            return;
        } else if (!theApplication.appData.contextData.login) {
            if (loginController == null) {
                loginController = new LoginController(theApplication, theApplication.appData, theApplication.sqliteUtil);
            }
            loginController.showLogin(getActivity());
        } else {
            extractRequest = RequestManager.submitExtract(activity, theApplication.appData, theArticle.articleId, 0,
                    selectedText, new HttpResponseInterface() {
                @Override
                public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                    extractRequest = null;
                    JSONObject json = responseData.toJSONObject();
                    if (JsonUtil.getBoolean(json, "success", false)) {
                        CustomDialog.showToast(activity, "摘抄成功");
                    } else {
                        String message = JsonUtil.getString(json, "message");
                        if (message == null) {
                            message = "摘抄失败";
                        }
                        CustomDialog.showToast(activity, message);
                    }
                }
            });
            extractRequest.setResponseSynchronized(true);
        }
    }

    /**
     * The comment list is added over R.id.content instead of replacing this fragment.
     * commitAllowingStateLoss avoids an exception when the state has already been saved.
     */
    private void showCommentList() {
        Article theArticle = currentArticle();
        CommentListFragment commentListFragment = new CommentListFragment();
        commentListFragment.article = theArticle;
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(
                R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_right_exit);
        transaction.add(R.id.content, commentListFragment, "CommentListFragmentTag");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Results that are not OK are ignored. Request code 0 carries an article index, and -1 or a
     * missing extra changes nothing. Any other code comes from the category picker: the change is
     * sent only when the chosen code differs from the current one, and only a successful answer
     * updates the stored category.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 0) {
            int index = data.getIntExtra("index", -1);
            if (index >= 0) {
                showArticleAtIndex(index);
            }
        } else {
            int selectedCategoryCode = data.getIntExtra("selectedCategoryCode", -1);
            int articleId = currentArticle().articleId;
            int currentCategoryCode = currentArticle().categoryCode;
            final TheApplication theApplication = (TheApplication) getActivity().getApplication();
            if (currentCategoryCode != selectedCategoryCode) {
                if (adminRequest != null) {
                    CustomDialog.showToast(getActivity(), "请稍候操作");
                    return;
                }
                adminRequest = RequestManager.submitAdminUpdateArticleCategory(getActivity(),
                        theApplication.appData, articleId, selectedCategoryCode, new HttpResponseInterface() {
                    @Override
                    public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData) {
                        adminRequest = null;
                        boolean success = false;
                        String jsonString = responseData.getString();
                        if (jsonString != null) {
                            JSONObject json = JsonUtil.createJsonObject(jsonString);
                            success = JsonUtil.getBoolean(json, "success", false);
                        }

                        if (success) {
                            currentArticle().updateCategoryCode(theApplication.sqliteUtil, selectedCategoryCode);
                            CustomDialog.showToastAsync(getActivity(), "修改成功");
                        } else {
                            CustomDialog.showToastAsync(getActivity(), "修改失败");
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh always downloads again, even for a cached article; onHttpResponsed
        // stops the spinner.
        requestContent();
    }

    @Override
    public void onMyWebViewScrollChanged(int l, int t) {
        // The scroll position is converted from pixels to dip before it is stored, so the value
        // does not depend on screen density. A database write happens on every scroll change.
        int top = LayoutUtil.px2dip(getActivity(), t);
        recordBookMark(currentIndex, top);
    }

    @Override
    public void onWebViewActionClicked(int menuId, String selectedText) {
        Activity activity = getActivity();
        TheApplication theApplication = (TheApplication) activity.getApplication();
        Article theArticle = currentArticle();
        if (menuId == R.id.copy) {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", selectedText));
            CustomDialog.showToast(activity, "已复制");
        } else if (menuId == R.id.extract) {
            checkSubmitExtract(activity, theApplication, theArticle, selectedText);
        } else if (menuId == R.id.comment) {
            checkShowReply();
            // replyController is null when the user is not logged in and no reply box was ever
            // created, so the selected text is dropped in that case.
            if (this.replyController != null) {
                this.replyController.setText(selectedText);
            }
        } else if (menuId == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, selectedText);
            startActivity(Intent.createChooser(intent, null));
        }
    }

    @Override
    public void onImageRequestFinished(String src, String filePath) {
        setImgSrc(src, filePath);
        Intent intent = new Intent("NotifyImageReady");
        intent.putExtra("filePath", filePath);
        getActivity().sendBroadcast(intent);
    }

    private void setImgSrc(String src, String filePath) {
        if (imageUrlArray != null) {
            imageUrlArray.contains(src);
        }
        if (src != null && filePath != null) {
            // The name is derived from the source URL in the same way as the "$name$" value
            // filteBodyContent gave the placeholder, which lets the page's setImgSrcByName find
            // the image to update.
            String imgName = ImageLoaderHelper.getImageCacheName(src);
            String jsFormatString = "javascript:setImgSrcByName(\"%s\",\"%s\");";
            String jsString = String.format(jsFormatString, imgName, filePath);

            Message message = new Message();
            message.what = ArticleFragment.KWebLoadDataOrUrl;
            message.obj = jsString;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onReceiveNotification(Intent intent) {
        super.onReceiveNotification(intent);

        String action = intent.getAction();
        // Only the login notice registered in onCreate is handled: the toolbar is rebuilt so it
        // reflects the new authority.
        if (action.equals("NotifyLoginSuccess")) {
            setToolBar();
        }
    }
}
