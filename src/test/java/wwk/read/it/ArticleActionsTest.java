/*
 * Drives the whole app against a fresh local server in each test: openFirst launches it and opens
 * the newest home article in the reader fragment, helpers tap toolbar buttons, answer login
 * dialogs and find popup views, and each test checks both the server's records and what the
 * screen, toasts or dialogs show. Logged-in actions go through AppRun.logIn, which arms the dialog
 * answer before the tap that opens it.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import wwk.read.it.adapter.MyWebView;
import wwk.read.it.data.Category;
import wwk.read.it.engine.TheApplication;
import wwk.read.it.wxapi.WXEntryActivity;

/** What a reader does with an article besides reading it: favourites, comments, sharing, selected text, admin. */
@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {
	private StubServer server;
	private MainTabActivity main;
	/**
	 * Set by openFirst to the fragment tagged ArticleFragmentTag; most helpers work on its view.
	 */
	private Fragment reader;

	@Before
	public void server() {
		server = AppRun.server();
	}

	/** Starts the program and opens the home list's first article (id 12, the newest); waits for its text. */
	private void openFirst() {
		main = AppRun.start();
		View home = main.getCurrentActivity().getWindow().getDecorView();
		// Waits until the home list shows at least one title, so that row 0 exists to click.
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 20000);
		AppRun.clickRow(AppRun.shown(home, android.R.id.list), 0);
		AppRun.waitUntil(() -> (reader = main.getFragmentManager().findFragmentByTag("ArticleFragmentTag")) != null, 20000);
		// The reader counts as loaded once a setTitleBodyBottom javascript URL has gone into its
		// web view.
		AppRun.waitUntil(() -> loaded(reader).stream().anyMatch(s -> s.startsWith("javascript:setTitleBodyBottom")), 20000);
	}

	private static List<String> loaded(Fragment f) {
		// The web view's shadow, a PageWebView, keeps every loaded URL in its loaded list, in
		// order.
		return ((PageWebView) Shadow.extract(f.getView().findViewById(R.id.webView))).loaded;
	}

	private static String lastPage(Fragment f) {
		List<String> l = loaded(f);
		// Tests read page content by searching this string; an empty list throws.
		return l.get(l.size() - 1);
	}

	private void tap(View root, int id) {
		// Fails at once if the view is not on screen, rather than tapping a hidden one.
		View v = AppRun.shown(root, id);
		assertNotNull(v);
		v.performClick();
		AppRun.idle(300);
	}

	/** The user swipes the toolbar to its next page. */
	private void swipeToolBar() {
		ViewPager bar = toolBar();
		int[] at = new int[2];
		bar.getLocationOnScreen(at);
		// Presses at 90% of the width and moves 80% to the left: a 1000 px bar is dragged from x
		// 900 to 100 along its middle line.
		float x = at[0] + bar.getWidth() * 0.9f, y = at[1] + bar.getHeight() / 2f, dx = -bar.getWidth() * 0.8f;
		long t = SystemClock.uptimeMillis();
		View root = bar.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
		// The release starts the pager settling, which only moves on as frames are drawn.
		AppRun.drawFrames(main);
	}

	/** Opens the toolbar's admin page (more, then a swipe) and its menu. */
	private AlertDialog adminMenu() {
		// Page 2 exists only for an admin (three pages); from page 0, button5 turns to page 1 and
		// a swipe reaches page 2.
		if (toolBar().getCurrentItem() != 2) {
			tap(reader.getView(), R.id.button5);
			AppRun.drawFrames(main);
			swipeToolBar();
		}
		tap(reader.getView(), R.id.button0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Admin menu, change category: picks the category in SimpleCategoryListActivity, whose result comes back to the reader. */
	private void pickCategory(int code) {
		// Menu item 2 is change category; item 0 is push and item 1 is delete.
		shadowOf(adminMenu()).clickOnItem(2);
		ShadowActivity shadowMain = Shadow.extract(main);
		Intent pick = shadowMain.getNextStartedActivity();
		Activity categories = AppRun.follow(pick);
		ListView list = AppRun.shown(categories.getWindow().getDecorView(), android.R.id.list);
		int row = 0;
		while (((Category) list.getItemAtPosition(row)).code != code) row++;
		AppRun.clickRow(list, row);
		assertTrue(categories.isFinishing());
		// Robolectric does not deliver a finished activity's result by itself, so the chooser's
		// code and intent are handed to main here.
		shadowMain.receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
	}

	private int localCategory() {
		// Reads the category stored for article 12 in the app's own database, so the local copy is
		// checked as well as the server.
		try (Cursor c = ((TheApplication) main.getApplication()).sqliteUtil.query("list_table", new String[] { "categoryCode" },
				"articleId=?", new String[] { "12" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}

	private ViewPager toolBar() {
		return reader.getView().findViewById(R.id.toolBar);
	}

	/** A shown view of a popup window (reply box, share grid). */
	private static View popup(Predicate<View> p) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		// Every window root is searched, popup windows included, in the order WindowManagerGlobal
		// lists them.
		for (String n : g.getViewRootNames()) {
			View v = find(g.getRootView(n), p);
			if (v != null) return v;
		}
		return null;
	}

	private static View popup(int id) {
		return popup(v -> v.getId() == id);
	}

	private static View find(View v, Predicate<View> p) {
		// isShown() is false when the view or any ancestor is hidden, so hidden subtrees are
		// skipped; matching is pre-order, parents before children.
		if (!v.isShown()) return null;
		if (p.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) return f;
		}
		return null;
	}

	private static boolean hasText(View root, String text) {
		return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)) != null;
	}

	/** Waits for a toast with the text, then forgets the toasts shown, so that the next check needs a new one. */
	private static void toast(String text) {
		AppRun.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
		// After the reset, a later toast with the same text must be shown again to satisfy the
		// next wait.
		ShadowToast.reset();
	}

	private static void cancelLogin(Runnable tap) throws InterruptedException {
		// The negative button dismisses the login dialog without logging in.
		DialogUser u = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_NEGATIVE));
		tap.run();
		u.await();
	}

	/** Types into the shown reply box and taps send. */
	private static void reply(String text) {
		EditText edit = (EditText) popup(R.id.editText);
		assertNotNull(edit);
		edit.setText(text);
		// Send is tapped even for blank text; whether anything goes out is for the caller to
		// check.
		popup(R.id.send).performClick();
		AppRun.idle(100);
	}

	private static StubServer.Comment comment(int userId, String content, String date) {
		StubServer.Comment c = new StubServer.Comment();
		c.userId = userId;
		// Every comment built here belongs to article 12, the one openFirst opens.
		c.articleId = 12;
		c.content = content;
		c.date = date;
		return c;
	}

	@Test
	public void collectAsksLoginFirstThenAddsAndRemovesTheArticleOnTheServer() throws Exception {
		openFirst();
		// The first tap on button4 only opens the login dialog; collecting needs a second tap
		// after login, which the empty list checks.
		AppRun.logIn(() -> tap(reader.getView(), R.id.button4), "xiaoming", "123456");
		assertTrue(server.collects.isEmpty());
		assertEquals(2, toolBar().getAdapter().getCount()); // no admin page for authority 0
		tap(reader.getView(), R.id.button4);
		AppRun.waitUntil(() -> server.collects.size() == 1, 20000);
		assertEquals(12, server.collects.get(0).articleId);
		// The server records the logged-in account as user 2.
		assertEquals(2, server.collects.get(0).userId);
		toast(main.getString(R.string.collectSuccess));
		// A second tap on the same button removes the favourite again.
		tap(reader.getView(), R.id.button4);
		AppRun.waitUntil(() -> server.collects.isEmpty(), 20000);
		toast(main.getString(R.string.decollectSuccess));
	}

	@Test
	public void commentsShowTheServersCommentsOldestFirstAndBackClosesThem() {
		// Comments go in before openFirst so the first load already has them; their times make the
		// first one the older.
		server.comments.add(comment(2, "先来的评论", "2024-03-12 16:00:00"));
		server.comments.add(comment(3, "后来的评论", "2024-03-12 17:00:00"));
		openFirst();
		tap(reader.getView(), R.id.button1);
		Fragment[] list = new Fragment[1];
		AppRun.waitUntil(() -> (list[0] = main.getFragmentManager().findFragmentByTag("CommentListFragmentTag")) != null, 20000);
		AppRun.waitUntil(() -> lastPage(list[0]).contains("后来的评论"), 20000);
		String page = lastPage(list[0]);
		// Each author name precedes its comment, and the older comment comes first on the page.
		assertTrue(page.indexOf("xiaoming") < page.indexOf("先来的评论"));
		assertTrue(page.indexOf("先来的评论") < page.indexOf("xiaohong"));
		assertTrue(page.indexOf("xiaohong") < page.indexOf("后来的评论"));
		// Back removes the comment list and leaves the reader open underneath.
		main.onBackPressed();
		AppRun.idle(300);
		assertNull(main.getFragmentManager().findFragmentByTag("CommentListFragmentTag"));
		assertNotNull(main.getFragmentManager().findFragmentByTag("ArticleFragmentTag"));
	}

	@Test
	public void aCommentFromTheReaderIsStoredAndCountedButAnEmptyOneIsNotSent() throws Exception {
		openFirst();
		AppRun.logIn(() -> tap(reader.getView(), R.id.button1), "xiaoming", "123456");
		assertNull(popup(R.id.editText));
		tap(reader.getView(), R.id.button1);
		// Spaces only: nothing may reach the server, and the half-second idle gives time for
		// anything that would.
		reply("  ");
		AppRun.idle(500);
		assertTrue(server.comments.stream().noneMatch(c -> c.articleId == 12));
		// The text mixes &, + and = to check the form encoding: it must arrive on the server
		// unchanged.
		reply("写得好: C++ & Java, 1+1=2");
		AppRun.waitUntil(() -> server.comments.stream().anyMatch(c -> c.articleId == 12 && c.userId == 2 && c.content.equals("写得好: C++ & Java, 1+1=2")), 20000);
		// The toolbar's comment count becomes (1) once the server has accepted the comment.
		AppRun.waitUntil(() -> hasText(toolBar(), "(1)"), 20000);
		assertEquals(main.getString(R.string.sendSuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(popup(R.id.editText));
	}

	@Test
	public void theReplyBoxClosedBeforeTheServerAnswersStillReportsTheComment() throws Exception {
		openFirst();
		AppRun.logIn(() -> tap(reader.getView(), R.id.button1), "xiaoming", "123456");
		tap(reader.getView(), R.id.button1);
		((EditText) popup(R.id.editText)).setText("写得好");
		popup(R.id.send).performClick();
		// The close tap follows send with no idle, so the answer arrives with the box already
		// gone.
		popup(R.id.close).performClick(); // before the answer
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		assertEquals(main.getString(R.string.sendSuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aCommentFromTheCommentListNeedsLoginThenShowsInTheList() throws Exception {
		server.comments.add(comment(3, "第一条", "2024-03-12 16:00:00"));
		openFirst();
		tap(reader.getView(), R.id.button1);
		Fragment[] list = new Fragment[1];
		AppRun.waitUntil(() -> (list[0] = main.getFragmentManager().findFragmentByTag("CommentListFragmentTag")) != null, 20000);
		AppRun.waitUntil(() -> lastPage(list[0]).contains("第一条"), 20000);
		// With the login cancelled, no reply box opens.
		cancelLogin(() -> tap(list[0].getView(), R.id.reply));
		assertNull(popup(R.id.editText));
		AppRun.logIn(() -> tap(list[0].getView(), R.id.reply), "xiaoming", "123456");
		// After logging in, the same button must be tapped again to open the box.
		tap(list[0].getView(), R.id.reply);
		reply("第二条");
		AppRun.waitUntil(() -> lastPage(list[0]).contains("第二条"), 20000);
		assertTrue(lastPage(list[0]).indexOf("第一条") < lastPage(list[0]).indexOf("第二条"));
		// Exactly the seeded comment and the new one exist for article 12, so nothing was sent
		// twice.
		assertEquals(2, server.comments.stream().filter(c -> c.articleId == 12).count());
	}

	@Test
	public void shareOffersFourWaysAndAWeChatResultIsReportedToTheServer() throws Exception {
		openFirst();
		// The share button lives on the second toolbar page, reached through button5.
		tap(reader.getView(), R.id.button5); // more: the second toolbar page
		AppRun.drawFrames(main);
		tap(reader.getView(), R.id.button4); // share
		GridView grid = (GridView) popup(v -> v instanceof GridView);
		List<String> ways = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) ways.add(((TextView) grid.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList(main.getString(R.string.weixin), main.getString(R.string.weixin_friends),
				main.getString(R.string.qq), main.getString(R.string.qzone)), ways);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Without the chat app installed, item 0 ends in a toast and the grid closes.
		toast("没有安装微信或版本不支持分享");
		assertNull(popup(v -> v instanceof GridView));
		tap(reader.getView(), R.id.button4);
		grid = (GridView) popup(v -> v instanceof GridView);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		toast("没有安装QQ");
		// After the two attempts the server holds one share for the article.
		assertEquals(1, server.article(12).shares);

		// WeChat, done sharing, starts the app's WXEntryActivity with its result, signed with the SDK's checksum
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = 0;
		Bundle b = new Bundle();
		resp.toBundle(b);
		// The extras reproduce what the chat app sends back: the response bundle plus the SDK's
		// token, version, sending package and a checksum computed with the SDK's own routine.
		Intent wx = new Intent(main, WXEntryActivity.class).putExtras(b)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_sdkVersion", 0x2a000000)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 0x2a000000, "com.tencent.mm"));
		Activity entry = AppRun.follow(wx);
		toast("分享完成");
		assertTrue(entry.isFinishing());
		// The finished share is reported, raising the server's count to 2 and the toolbar's to
		// (2).
		AppRun.waitUntil(() -> server.article(12).shares == 2, 20000);
		assertTrue(hasText(toolBar(), "(2)"));
	}

	/** The user selects text and taps an item of the selection menu. */
	private void select(MyWebView web, int item, String text) {
		// A null callback leaves the menu to MyWebView's own handling, as when the web view starts
		// it on a long press.
		ActionMode mode = web.startActionMode(null, ActionMode.TYPE_FLOATING); // as the WebView does on a long press
		mode.getMenu().performIdentifierAction(item, 0);
		// no JavaScript engine: do what the page does with the URL the item loaded
		assertEquals("javascript:window.theWeb.onSelectedText(window.getSelection().toString());", lastPage(reader));
		// Calls the bridge method the page would call back with the selection.
		web.onSelectedText(text);
		AppRun.idle(300);
	}

	@Test
	public void selectedTextIsCopiedSharedExtractedAfterLoginAndCommentedOn() throws Exception {
		openFirst();
		MyWebView web = reader.getView().findViewById(R.id.webView);
		select(web, R.id.copy, "深色模式");
		toast("已复制");
		assertEquals("深色模式", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		select(web, R.id.share, "夜间阅读");
		// Share starts a chooser wrapping an intent whose EXTRA_TEXT is the selection.
		Intent chooser = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("夜间阅读", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Extracting needs a login; cancelling it must send nothing, which is checked after a
		// half-second idle.
		cancelLogin(() -> select(web, R.id.extract, "减少眼睛疲劳"));
		AppRun.idle(500);
		assertTrue(server.extracts.isEmpty());
		AppRun.logIn(() -> select(web, R.id.extract, "减少眼睛疲劳"), "xiaoming", "123456");
		// As with the toolbar, the action is repeated after login to actually send it.
		select(web, R.id.extract, "减少眼睛疲劳");
		AppRun.waitUntil(() -> server.extracts.size() == 1, 20000);
		assertEquals("减少眼睛疲劳", server.extracts.get(0).content);
		assertEquals(12, server.extracts.get(0).articleId);
		assertEquals(2, server.extracts.get(0).userId);
		toast("摘抄成功");

		select(web, R.id.comment, "深色模式可以减少");
		assertEquals("深色模式可以减少", ((EditText) popup(R.id.editText)).getText().toString());
	}

	@Test
	public void anAdminPushesRecategorisesAndDeletesTheArticle() throws Exception {
		openFirst();
		// Logging in as the admin account adds the third toolbar page.
		AppRun.logIn(() -> tap(reader.getView(), R.id.button4), "admin", "admin123");
		assertEquals(3, toolBar().getAdapter().getCount());
		shadowOf(adminMenu()).clickOnItem(0);
		// The second dialog picks the push target; item 1 is recorded as target 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.waitUntil(() -> server.pushes.size() == 1, 20000);
		assertEquals(12, server.pushes.get(0).articleId);
		assertEquals(1, server.pushes.get(0).target);
		// The toast names the article and the device count the server reported.
		toast("已推送《Android 深色模式适配》到" + server.pushes.get(0).devices + "台设备");

		pickCategory(4);
		AppRun.waitUntil(() -> server.article(12).category == 4, 20000);
		toast("修改成功");
		// The new category is also written to the local list table.
		assertEquals(4, localCategory());

		shadowOf(adminMenu()).clickOnItem(1);
		AppRun.waitUntil(() -> server.article(12).hidden, 20000);
		toast("已删除: Android 深色模式适配");
	}

	@Test
	public void theCategoryChoiceTurnedWithTheScreenShowsOneListThatTakesASkinChange() throws Exception {
		openFirst();
		AppRun.logIn(() -> tap(reader.getView(), R.id.button4), "admin", "admin123");
		shadowOf(adminMenu()).clickOnItem(2);
		ActivityController<SimpleCategoryListActivity> c = Robolectric.buildActivity(SimpleCategoryListActivity.class,
				((ShadowActivity) Shadow.extract(main)).getNextStartedActivity()).setup().visible();
		// recreate() rebuilds the activity from its saved state as a rotation would; the check
		// below is that the fragment is not added twice.
		c.recreate(); // the screen turned
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
		assertTrue(AppRun.<ListView>shown(c.get().getWindow().getDecorView(), android.R.id.list).getAdapter().getCount() > 0);
		// The skin broadcast must reach the recreated activity and its list without failing.
		c.get().sendBroadcast(new Intent("NotifySkinChanged"));
		AppRun.idle(300);
	}

	@Test
	public void theServerRefusesAdminActionsOfAUserWhoseAuthorityIsGone() throws Exception {
		openFirst();
		AppRun.logIn(() -> tap(reader.getView(), R.id.button4), "admin", "admin123");
		// Authority is withdrawn on the server after login, so the app still shows the admin page.
		server.users.get(1).authority = 0;
		shadowOf(adminMenu()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast("没有管理权限");
		assertTrue(server.pushes.isEmpty());
		shadowOf(adminMenu()).clickOnItem(1);
		toast("没有管理权限");
		assertFalse(server.article(12).hidden);
		pickCategory(4);
		toast("修改失败");
		assertEquals(0, server.article(12).category);
		// The failed change leaves both the server and the local copy at category 0.
		assertEquals(0, localCategory());
	}
}
