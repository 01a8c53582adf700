/*
 * Drives the article reader end to end under Robolectric: each test starts the app through AppRun
 * with a stub server, opens a row of the Home tab's list, and checks what the reader gave its
 * WebView. The PageWebView shadow records every load in its loaded list, so assertions read those
 * strings: javascript: calls and whole HTML pages. The helpers cover finding the list once it has
 * rows, tapping a row, waiting for text in a load, and pulls, swipes and long presses. Tests chain
 * these helpers, then look at the cache files, the database, saved settings and the activities the
 * reader starts. JUnit makes a new instance for each test method, so the three fields are set up
 * again for every test.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import wwk.common.util.StringUtil;
import wwk.read.it.adapter.ToolBarAdapter;
import wwk.read.it.data.Article;
import wwk.read.it.data.Setting;
import wwk.read.it.engine.TheApplication;
import wwk.read.it.video.MediaPlayerActivity;

/** The article reader, opened from the Home tab's list. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
	/**
	 * Cast so tests can reach its sqliteUtil and files directory, where cached articles and
	 * downloaded pictures live.
	 */
	private final TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
	/**
	 * Tests edit this server's articles (body, hidden) between reads; the change shows only when
	 * the reader fetches again and not when it reads its cache.
	 */
	private final StubServer server = AppRun.server();
	/**
	 * The reader fragment is added to this activity's fragment manager under the tag
	 * "ArticleFragmentTag".
	 */
	private final MainTabActivity main = AppRun.start();

	/**
	 * Waits up to 20000 ms until the current tab's activity shows android.R.id.list with at least
	 * one laid-out row, so a row can be clicked.
	 */
	private ListView homeList() {
		// A one-element array, because the lambda may only capture effectively final locals but
		// must hand the found list back.
		ListView[] l = new ListView[1];
		AppRun.waitUntil(() -> (l[0] = AppRun.shown(main.getCurrentActivity().getWindow().getDecorView(), android.R.id.list)) != null
				&& l[0].getChildCount() > 0, 20000);
		return l[0];
	}

	/** Puts this run's own articles (ids 13 on, bodies as given) on the server; the home list's pull-down puts them on its top. */
	private void ownArticles(String... bodies) {
		// Ids start at 13, above the server's own articles, and the list holds four rows before
		// the pull; two bodies make articles 13 and 14.
		for (int i = 0; i < bodies.length; i++) {
			AppRun.addArticle(13 + i, 0, "本次文章" + (13 + i));
			server.article(13 + i).body = bodies[i];
		}
		ListView list = homeList();
		// Dragging the list down by 400 is the pull that refreshes it.
		AppRun.drag(list, 400);
		// Example: with two bodies this waits for 4 + 2 = 6 rows. The newest is on top, so row 0
		// is then article 14.
		AppRun.waitUntil(() -> list.getAdapter().getCount() == 4 + bodies.length, 20000);
	}

	/** Taps a row of the Home tab's first list; returns the reader it opens. */
	private ArticleFragment open(int row) {
		// Selecting the row first scrolls it into view, so clickRow finds a child view for it;
		// idle(100) lets the layout run.
		ListView list = homeList();
		list.setSelection(row);
		AppRun.idle(100);
		AppRun.clickRow(list, row);
		// Gives the fragment transaction time to commit. The lookup returns null if no reader was
		// opened.
		AppRun.idle(300);
		return (ArticleFragment) main.getFragmentManager().findFragmentByTag("ArticleFragmentTag");
	}

	private static WebView web(ArticleFragment reader) {
		return reader.getView().findViewById(R.id.webView);
	}

	/** Waits until the reader's page was given something holding the text; returns it. */
	private static String shows(ArticleFragment reader, String text) {
		// The shadow keeps every URL or page the WebView was given, in order.
		PageWebView page = Shadow.extract(web(reader));
		String[] found = new String[1];
		// Takes the first matching load in order, not the latest, so a test can see an early load
		// even after later ones.
		AppRun.waitUntil(() -> (found[0] = page.loaded.stream().filter(p -> p.contains(text)).findFirst().orElse(null)) != null, 20000);
		return found[0];
	}

	/** A user's pull down on the page; the screen is drawn while the clock runs, as the system does, so the pull's animation ends. */
	private void pullDown(View v) {
		// Real view animations are switched on only for this pull so the refresh spinner's
		// animation advances, and switched off at the end so other tests keep the default.
		ShadowView.setUseRealViewAnimations(true);
		AppRun.drag(v, 400);
		View root = main.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The page is drawn over and over for 500 ms of clock time.
		long end = SystemClock.uptimeMillis() + 500;
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		AppRun.waitUntil(() -> {
			// Draw-time animations take their time from mAttachInfo's drawing time. Setting it to
			// the current clock before each draw lets the animation move forward instead of seeing
			// the same instant again.
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(new Canvas(b));
			return SystemClock.uptimeMillis() > end;
		}, 20000);
		ShadowView.setUseRealViewAnimations(false);
	}

	/** A user's finger on a view, at (x, y) inside it, held for holdMs. */
	private static void touch(View v, int x, int y, long holdMs) {
		int[] at = new int[2];
		// x and y are taken as offsets inside the view, so they are turned into screen
		// coordinates.
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		// Dispatching to the root view sends the events down through the whole hierarchy, as a
		// real touch would. DOWN and UP share the same down time t.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// Idling between DOWN and UP lets delayed callbacks run while the finger is down; callers
		// hold for 1000 ms to get a long press and 100 ms for a tap.
		AppRun.idle(holdMs);
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
	}

	private File cached(int articleId) {
		return new File(app.getFilesDir(), "articles/" + StringUtil.md5("http://127.0.0.1:" + server.port() + "/a/" + articleId + ".html"));
	}

	@Test
	public void readsFromTheServerThenFromTheCacheAtTheSavedPositionAndKeepsTheHistory() throws Exception {
		ArticleFragment reader = open(0);
		// A first open fetches from the server and gives the page one setTitleBodyBottom call with
		// title, body and the rest.
		String page = shows(reader, "javascript:setTitleBodyBottom(");
		assertTrue(page.startsWith("javascript:setTitleBodyBottom('首选','Android 深色模式适配','2024-03-12','1/1','<p>深色模式可以减少夜间阅读时的眼睛疲劳。</p>"));
		assertTrue(page.endsWith(",'58');"));
		String body = new String(Files.readAllBytes(cached(12).toPath()), "UTF-8");
		assertTrue(body.contains("把颜色放到 values-night 目录"));
		// Reading article 12 puts it first in the history query.
		assertEquals(12, Article.query(app.sqliteUtil, 0, false).get(0).articleId);
		web(reader).scrollTo(0, 600); // what the page does under the user's finger

		// The second open must come from the cache. The server's body is changed so a refetch
		// would show up.
		main.onBackPressed();
		AppRun.idle(300);
		server.article(12).body = "<p>改过的正文</p>";
		reader = open(0);
		PageWebView again = Shadow.extract(web(reader));
		// The very first load of the reopened page already has the old body, and the scroll
		// position 600 is restored after it.
		assertTrue(again.loaded.get(0).contains("把颜色放到 values-night 目录"));
		shows(reader, "javascript:window.scrollTo(0,600);afterLoad();");
		AppRun.idle(500);
		// After waiting, the changed server body was never loaded and the cache file is byte for
		// byte the same.
		assertFalse(again.loaded.stream().anyMatch(p -> p.contains("改过的正文")));
		assertEquals(body, new String(Files.readAllBytes(cached(12).toPath()), "UTF-8"));

		// A short tap on the status strip makes the page scroll to the top.
		touch(reader.getView().findViewById(R.id.statusBg), 20, 5, 100); // the left of the status strip
		assertEquals("javascript:window.scrollTo(0,0);", again.loaded.get(again.loaded.size() - 1));
	}

	@Test
	public void anUnknownArticleShowsTheErrorPageUncachedAndReloadsFromItsLinkOrAPullDown() throws Exception {
		// While hidden, the server's answer for article 11 makes the reader show its error page
		// with a refresh link and write no cache file.
		server.article(11).hidden = true;
		ArticleFragment reader = open(1);
		assertTrue(shows(reader, "加载失败（200）").contains("<a href=\"refresh\" style=\"display:inline\">"));
		assertFalse(cached(11).exists());

		server.article(11).hidden = false;
		WebView web = web(reader);
		// the page's "refresh" link, as the WebView resolves it against the page's base URL
		Shadow.<PageWebView>extract(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + app.getFilesDir() + "/refresh");
		shows(reader, "垃圾回收器决定了");
		assertTrue(cached(11).exists());

		server.article(11).body = "<p>新版正文</p>";
		// A pull reloads from the server even though a cache file exists, and overwrites that
		// file.
		pullDown(reader.getView().findViewById(R.id.swipeRefresh));
		shows(reader, "<p>新版正文</p>");
		assertTrue(new String(Files.readAllBytes(cached(11).toPath()), "UTF-8").contains("新版正文"));
	}

	private static ToolBarAdapter toolBar(ArticleFragment reader) {
		return (ToolBarAdapter) ((ViewPager) reader.getView().findViewById(R.id.toolBar)).getAdapter();
	}

	/** The article the reader shows now: the last body it was given. */
	private static String now(ArticleFragment reader) {
		List<String> l = Shadow.<PageWebView>extract(web(reader)).loaded;
		for (int i = l.size() - 1; i >= 0; i--)
			if (l.get(i).startsWith("javascript:setTitleBodyBottom(") || l.get(i).startsWith("<html>")) return l.get(i);
		return "";
	}

	/**
	 * Unlike shows, this waits for text in the latest body, so going back to an earlier article
	 * counts only once it is current again.
	 */
	private static void showsNow(ArticleFragment reader, String text) {
		AppRun.waitUntil(() -> now(reader).contains(text), 20000);
	}

	@Test
	public void toolbarGoesToTheNextAndPreviousArticlesAndTheListButtonJumpsToOne() {
		// Row 3 is the bottom of the four-row list, so next gives the toast and previous goes to
		// the row above.
		ArticleFragment reader = open(3);
		showsNow(reader, "RecyclerView 是 Android 列表的首选控件");
		toolBar(reader).getPageNextButton().performClick();
		assertEquals("没有更多文章了", ShadowToast.getTextOfLatestToast());
		toolBar(reader).getPagePreButton().performClick();
		showsNow(reader, "线程池可以复用线程");

		// The list button is reached only after the first more button is clicked.
		toolBar(reader).getMoreButton(0).performClick();
		toolBar(reader).getListButton().performClick();
		ShadowActivity host = Shadow.extract((Activity) main);
		// The chooser was started for a result.
		ShadowActivity.IntentForResult asked = host.getNextStartedActivityForResult();
		SimpleArticleListActivity chooser = (SimpleArticleListActivity) AppRun.follow(asked.intent);
		ListView titles = AppRun.shown(chooser.getWindow().getDecorView(), android.R.id.list);
		titles.setSelection(0);
		AppRun.idle(100);
		AppRun.clickRow(titles, 0);
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities on its own, so the chooser's result
		// is handed to the host here.
		host.receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		showsNow(reader, "深色模式可以减少");
		toolBar(reader).getPageNextButton().performClick();
		showsNow(reader, "垃圾回收器决定了");
		toolBar(reader).getPagePreButton().performClick();
		showsNow(reader, "深色模式可以减少");
		toolBar(reader).getPagePreButton().performClick(); // on the first article: the code leaves the reader
		AppRun.idle(300);
		assertNull(main.getFragmentManager().findFragmentByTag("ArticleFragmentTag"));
	}

	@Test
	public void theArticleListTurnedWithTheScreenShowsOneListOfTheArticles() {
		ArticleFragment reader = open(3);
		showsNow(reader, "RecyclerView 是 Android 列表的首选控件");
		toolBar(reader).getMoreButton(0).performClick();
		toolBar(reader).getListButton().performClick();
		Intent asked = Shadow.<ShadowActivity>extract((Activity) main).getNextStartedActivityForResult().intent;
		// The chooser is built straight from the captured intent so it can be recreated, as a
		// turned screen does.
		ActivityController<SimpleArticleListActivity> c = Robolectric.buildActivity(SimpleArticleListActivity.class, asked).setup().visible();
		c.recreate(); // the screen turned
		// After recreation there is one fragment, not a restored one plus a new one, and it still
		// lists all four articles.
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
		assertEquals(4, AppRun.<ListView>shown(c.get().getWindow().getDecorView(), android.R.id.list).getAdapter().getCount());
	}

	@Test
	public void fontSizeStaysWithinTheAllowedSizesAndTheSkinRepaintsEveryScreenBothKeptAfterARestart() {
		ArticleFragment reader = open(0);
		showsNow(reader, "深色模式可以减少");
		ToolBarAdapter bar = toolBar(reader);
		bar.getMoreButton(0).performClick();
		PageWebView page = Shadow.extract(web(reader));
		// Four increases end at 26 and disable the button; three decreases then give 20. Each step
		// changes the size by 2, so the start was 18 (18 + 4 × 2 = 26, 26 − 3 × 2 = 20).
		for (int i = 0; i < 4; i++) bar.getFontIncreaseButton().performClick();
		AppRun.idle(100);
		assertEquals("javascript:setFontSize(26);", page.loaded.get(page.loaded.size() - 1));
		assertFalse(bar.getFontIncreaseButton().isEnabled());
		for (int i = 0; i < 3; i++) bar.getFontDecreaseButton().performClick();
		AppRun.idle(100);
		assertEquals("javascript:setFontSize(20);", page.loaded.get(page.loaded.size() - 1));

		bar.getSkinButton().performClick();
		AppRun.idle(300);
		// The skin is sent to the page as one setStyles call with these exact arguments.
		assertTrue(page.loaded.contains("javascript:setStyles('#CFCFCF','#2A2A2A','#BDBDBD','#1E1E1E',0.600000,'#306eab','#2E2E2E')"));
		View homeBar = main.getCurrentActivity().findViewById(R.id.navBar);
		// The skin change also repaints the Home tab's nav bar, not only the reader.
		assertEquals(0xFF263238, ((ColorDrawable) homeBar.getBackground()).getColor());

		// A fresh Setting loaded from the app stands in for a restart: both choices must have been
		// saved.
		Setting restarted = new Setting();
		restarted.load(app);
		assertEquals(20, restarted.fontSize());
		assertEquals(1, restarted.skinIndex);
	}

	/** The reader's first picture, loaded as the page's afterLoad() asks for it: its name, its URL and its file (groups 1 to 3). */
	private static Matcher loadPicture(ArticleFragment reader) {
		// The page is inside a JavaScript string, so its quotes appear as \' and the pattern
		// matches a literal backslash before each. Group 1 is the img name, group 2 the origion
		// URL, group 3 the local file passed to showPhotoView.
		Matcher img = Pattern.compile("<img name=\"(\\w+)\" origion=\"([^\"]+)\".*?showPhotoView\\(\\\\'([^\\\\]+)\\\\'\\)").matcher(shows(reader, "<img name="));
		assertTrue(img.find());
		WebView web = web(reader);
		// what the page's afterLoad() asks for, by navigating to this URL
		Shadow.<PageWebView>extract(web).getWebViewClient().shouldOverrideUrlLoading(web, "jscall::loadImage::" + img.group(2));
		// The picture is done when the reader hands the local file back to the named img.
		shows(reader, "javascript:setImgSrcByName(\"" + img.group(1) + "\",\"" + img.group(3) + "\");");
		return img;
	}

	@Test
	public void picturesLoadFromTheServerOpenFullScreenAndSaveToTheGallery() throws Exception {
		ArticleFragment reader = open(0);
		Matcher img = loadPicture(reader);
		// The downloaded file must match the stub server's picture byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/server/data/a.png").toPath()), Files.readAllBytes(new File(img.group(3)).toPath())));

		reader.showPhotoView(img.group(3)); // the picture's onclick
		ShadowActivity host = Shadow.extract((Activity) main);
		PhotoActivity photo = (PhotoActivity) AppRun.follow(host.getNextStartedActivityForResult().intent);
		ImageView view = photo.findViewById(R.id.photoView1);
		assertEquals(48, view.getDrawable().getIntrinsicWidth());
		// A 1000 ms hold on the picture opens the save menu.
		touch(view, 50, 50, 1000);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		assertEquals("保存图片", items.getAdapter().getItem(0).toString());
		AppRun.clickRow(items, 0);
		AppRun.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		// Saving goes through the content resolver into the external images collection, under the
		// downloaded file's name.
		ShadowContentResolver.InsertStatement saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals(new File(img.group(3)).getName(), saved.getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
	}

	@Test
	public void aPictureWhoseFileNameHasASpaceIsAskedForByThatName() {
		ownArticles("<img src=\"http://{host}/img/a b.png\">");
		String page = shows(open(0), "<img name=");
		// A space in the src comes out as %20 in origion, and the {host} placeholder comes out as
		// the stub server's address.
		assertTrue(page, page.contains("origion=\"http://127.0.0.1:" + server.port() + "/img/a%20b.png\""));
	}

	@Test
	public void thePictureClosedWhileItIsSavedIsStillSaved() {
		ArticleFragment reader = open(0);
		reader.showPhotoView(loadPicture(reader).group(3));
		Intent asked = Shadow.<ShadowActivity>extract((Activity) main).getNextStartedActivityForResult().intent;
		// Built from the captured intent so the viewer can be recreated before the long press.
		ActivityController<PhotoActivity> c = Robolectric.buildActivity(PhotoActivity.class, asked).setup().visible();
		c.recreate(); // the screen turned
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
		touch(c.get().findViewById(R.id.photoView1), 50, 50, 1000);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getChildAt(0), 0, 0); // save
		c.get().onBackPressed(); // a tap on the picture closes the viewer
		// The viewer is destroyed right after save is chosen. The wait below passes only if the
		// insert still happens.
		c.pause().stop().destroy();
		AppRun.waitUntil(() -> !shadowOf(app.getContentResolver()).getInsertStatements().isEmpty(), 20000);
		AppRun.idle(300);
	}

	@Test
	public void aSwipeAcrossTheArticleShowsTheNextOrThePreviousOneAndAMostlyVerticalOneNothing() {
		// Newest first: row 0 is article 14 and article 13 comes next in the list.
		ownArticles("<p>第十三篇正文</p>", "<p>第十四篇正文</p>");
		ArticleFragment reader = open(0);
		showsNow(reader, "第十四篇正文");
		WebView web = web(reader);
		// A leftward swipe goes to the next row's article (13), and a rightward one goes back
		// (14).
		AppRun.drag(web, -300, 0);
		showsNow(reader, "第十三篇正文");
		AppRun.drag(web, 300, 0);
		showsNow(reader, "第十四篇正文");
		// A drag with more vertical than horizontal travel changes nothing.
		AppRun.drag(web, -250, -300);
		AppRun.idle(300);
		assertTrue(now(reader).contains("第十四篇正文"));
	}

	/** A long press on the page where the host's hit test finds (type, extra); returns the menu it shows. */
	private static AlertDialog longPress(WebView web, int type, String extra) {
		// Sets what getHitTestResult will return, so the reader's long-press handler sees a link
		// or picture at the touched spot.
		Shadow.<PageWebView>extract(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		touch(web, 100, 100, 1000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void aLongPressOnALinkShowsOpensOrCopiesItAndOnAPictureSavesIt() throws Exception {
		ownArticles("<p><a href=\"http://{host}/a/12.html\">深色模式</a></p><img src=\"http://{host}/img/b.png\">");
		ArticleFragment reader = open(0);
		Matcher img = loadPicture(reader);
		WebView web = web(reader);
		String link = "http://127.0.0.1:" + server.port() + "/a/12.html";
		AlertDialog menu = longPress(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
		assertEquals(link, shadowOf(menu).getTitle().toString());
		// The link menu's three items in order; rows 0, 1 and 2 are tried below.
		assertEquals("查看 打开 拷贝", IntStream.range(0, 3).mapToObj(i -> menu.getListView().getAdapter().getItem(i).toString()).collect(Collectors.joining(" ")));
		AppRun.clickRow(menu.getListView(), 0);
		// Row 0 opens another dialog titled with the link.
		assertEquals(link, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		AppRun.clickRow(longPress(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getListView(), 1);
		// Row 1 starts the in-app browser with the link as its "url" extra; row 2 puts the link on
		// the clipboard.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(link, open.getStringExtra("url"));
		AppRun.clickRow(longPress(web, WebView.HitTestResult.SRC_ANCHOR_TYPE, link).getListView(), 2);
		assertEquals(link, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		AlertDialog save = longPress(web, WebView.HitTestResult.IMAGE_TYPE, "file://" + img.group(3));
		assertEquals("保存图片", save.getListView().getAdapter().getItem(0).toString());
		AppRun.clickRow(save.getListView(), 0);
		AppRun.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(new File(img.group(3)).getName(), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
	}

	@Test
	public void anEmbeddedVideoPlaysAndPausesInThePlayer() {
		ArticleFragment reader = open(3);
		// The video's src is group 1. Quotes in the page are escaped as in loadPicture.
		Matcher video = Pattern.compile("<video onClick=\"javascript:theApp.playVideo\\(\\\\'\\\\',getVideoSrc\\(this\\)\\);\"[^>]* src=\"([^\"]+)\"")
				.matcher(shows(reader, "<video"));
		assertTrue(video.find());
		reader.playVideo("", video.group(1)); // the video's onClick, with the src its getVideoSrc(this) returns
		// The media info and the create listener must be set before the player activity is built,
		// since that is where the MediaPlayer is made and prepared. 60000 is the duration in ms
		// the shadow reports.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.group(1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer[] media = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media[0] = mp);
		MediaPlayerActivity player = (MediaPlayerActivity) AppRun.follow(shadowOf(app).getNextStartedActivity());
		assertEquals("RecyclerView 使用技巧", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
		SurfaceView surface = player.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadow.<ShadowSurfaceView>extract(surface).getFakeSurfaceHolder();
		// Robolectric makes no surface on its own, so each registered callback is told it was
		// created.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder); // the system made the surface
		AppRun.idle(300);
		View waiting = player.findViewById(R.id.waitingTextView);
		assertEquals(View.VISIBLE, waiting.getVisibility()); // prepared, its size not told yet
		// The player's size listener is read from the MediaPlayer's field and called with 640 ×
		// 360. Until then the waiting text stays.
		ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(media[0], "mOnVideoSizeChangedListener").onVideoSizeChanged(media[0], 640, 360);
		AppRun.idle(300);
		View play = player.findViewById(R.id.playButton);
		assertEquals(View.GONE, waiting.getVisibility());
		// A selected play button means playing, so each click toggles it.
		assertTrue(play.isSelected());
		AppRun.idle(1000);
		play.performClick();
		assertFalse(play.isSelected());
		play.performClick();
		assertTrue(play.isSelected());
		// Completion unselects the button, and the next click starts again from near the beginning
		// (under 500 ms).
		Shadow.<ShadowMediaPlayer>extract(media[0]).invokeCompletionListener(); // watched to the end
		AppRun.idle(300);
		assertFalse(play.isSelected());
		play.performClick(); // again, from the start
		AppRun.idle(300);
		assertTrue(play.isSelected());
		assertTrue(media[0].getCurrentPosition() < 500);
	}

	@Test
	public void aLinkOfTheArticleOpensInTheInAppBrowserWithBackForwardAndClose() {
		ArticleFragment reader = open(0);
		// The page's "来自" link uses the web: scheme and is escaped inside a JavaScript string like
		// the picture markup.
		Matcher link = Pattern.compile("href=\\\\'(web:[^\\\\]+)\\\\'").matcher(shows(reader, "来自: <a href="));
		assertTrue(link.find());
		WebView web = web(reader);
		Shadow.<PageWebView>extract(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)); // the user taps the link
		WebActivity browser = (WebActivity) AppRun.follow(shadowOf(app).getNextStartedActivity());
		AppRun.idle(100);
		WebView page = browser.findViewById(R.id.webView);
		String first = "http://127.0.0.1:" + server.port() + "/a/12.html", second = "http://127.0.0.1:" + server.port() + "/a/11.html";
		assertEquals(first, page.getUrl());
		PageWebView shadowPage = Shadow.extract(page);
		// Returning false means links inside the browser's page are left to the WebView; the
		// shadow does not navigate, so the test loads the URL itself.
		assertFalse(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, second)); // a link in that page: the WebView follows it
		page.loadUrl(second);
		// pre and next move back and forward through the two loaded URLs; close finishes the
		// activity.
		browser.findViewById(R.id.pre).performClick();
		assertEquals(first, page.getUrl());
		browser.findViewById(R.id.next).performClick();
		assertEquals(second, page.getUrl());
		browser.findViewById(R.id.close).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void anAlertOfAPageInTheInAppBrowserIsAnsweredSoThePageGoesOn() {
		WebActivity browser = (WebActivity) AppRun.follow(new Intent(app, WebActivity.class).putExtra("url", "http://127.0.0.1:" + server.port() + "/a/12.html"));
		AppRun.idle(100);
		WebView page = browser.findViewById(R.id.webView);
		boolean[] answered = new boolean[1];
		// The JsResult records whether it was confirmed or cancelled. A page's script waits on an
		// alert until its JsResult is answered.
		JsResult result = new JsResult(r -> answered[0] = true);
		Shadow.<PageWebView>extract(page).getWebChromeClient().onJsAlert(page, page.getUrl(), "已保存", result); // the page's alert('已保存')
		assertTrue(answered[0]);
	}
}
