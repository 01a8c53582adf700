/*
 * Drives the Personal tab against the stub server. The tests cover login, logout and the automatic
 * login at the next start, plus registration and profile editing with their form checks. They then
 * cover the lists behind the tab's rows (history, favourites, comments, extracts and points) and
 * buying an ad-free period. The helpers find views by text or type, read the nav bar title and
 * wait for new toasts. They also open the reader or a row's fragment1 screen, polling through
 * AppRun.waitUntil because the app answers asynchronously. setUp takes the application and calls
 * AppRun.answersAfterTheUiStep before each test. newProcessData rebuilds the AppData singleton
 * from files, so a second start reads what the first stored.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import wwk.common.util.StringUtil;
import wwk.read.it.data.AppData;
import wwk.read.it.engine.TheApplication;

/** The Personal tab's jobs: account, history, favourites, comments, extracts, points. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {
	private TheApplication app;

	@Before
	public void setUp() {
		app = (TheApplication) RuntimeEnvironment.getApplication();
		AppRun.answersAfterTheUiStep();
	}

	/** A new process: the app's data singleton starts again, read from this test's files. */
	private void newProcessData() throws Exception {
		// Clearing the private static field makes AppData.instance build a new object, which
		// initDatas then loads from this test's files.
		Field single = AppData.class.getDeclaredField("appData");
		single.setAccessible(true);
		single.set(null, null);
		app.appData = AppData.instance();
		app.appData.initDatas(app);
	}

	private static View button(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws if no view shows the text; otherwise it returns the first match.
		return found.get(0);
	}

	/** The nav bar's title (NavigationBar.TitleViewID). */
	private static String title(Activity a) {
		return AppRun.<TextView>shown(a.getWindow().getDecorView(), 1).getText().toString();
	}

	/** The stored account (account.json), "" when there is none. */
	private String account() throws Exception {
		File f = new File(app.getFilesDir(), "account.json");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the nav bar button with that text and returns the toast it leads to (once a new one shows). */
	private static String tapForToast(Activity a, String text) {
		// Taking the toast count first lets the wait ignore older toasts, and a repeated message
		// still counts as a new toast.
		int toasts = ShadowToast.shownToastCount();
		button(a, text).performClick();
		AppRun.waitUntil(() -> ShadowToast.shownToastCount() > toasts, 20000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the reader over the tabs shows the article with that title; returns the reader's view. */
	private static View reader(MainTabActivity main, String title) {
		View[] v = new View[1];
		// The reader is ready only when the ArticleFragmentTag fragment has a view holding a
		// WebView whose recorded loads contain the title. Any missing piece keeps the wait going.
		AppRun.waitUntil(() -> {
			android.app.Fragment f = main.getFragmentManager().findFragmentByTag("ArticleFragmentTag");
			WebView w = f == null || (v[0] = f.getView()) == null ? null : find(v[0], WebView.class);
			return w != null && ((PageWebView) Shadow.extract(w)).loaded.stream().anyMatch(p -> p.contains(title));
		}, 20000);
		return v[0];
	}

	/** Reads the article with that title in the reader, then leaves it with Back. */
	private static void read(MainTabActivity main, String title) {
		reader(main, title);
		main.onBackPressed();
		// Waits for the fragment to go, so the next click does not land while the reader is still
		// over the tabs.
		AppRun.waitUntil(() -> main.getFragmentManager().findFragmentByTag("ArticleFragmentTag") == null, 20000);
	}

	private static <T extends View> T find(View v, Class<T> c) {
		// Depth-first search that returns the first view of type c, or null.
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** Opens a row of the Personal tab's list; returns the screen's list (the row's fragment) once it has n rows. */
	private static ListView openRow(Activity personal, int row, int n) {
		AppRun.clickRow(AppRun.shown(personal.getWindow().getDecorView(), android.R.id.list), row);
		ListView[] list = new ListView[1];
		// The list counts only once its adapter holds exactly n items and at least one child is
		// laid out, so callers can read rows at once.
		AppRun.waitUntil(() -> {
			Fragment f = shownFragment(personal, "fragment1");
			list[0] = f == null || f.getView() == null ? null : f.getView().findViewById(android.R.id.list);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == n && list[0].getChildCount() > 0;
		}, 20000);
		return list[0];
	}

	private static Fragment shownFragment(Activity personal, String tag) {
		return ((FragmentActivity) personal).getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Taps a row of the points list, confirms the purchase, and returns the text of the result dialog. */
	private static String buy(ListView points) {
		// After the confirmation, the wait looks for a new showing AlertDialog, the result,
		// distinct from the confirmation. Its title is the returned text.
		AppRun.clickRow(points, 2);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		DialogUser.click(confirm, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != confirm
				&& ShadowDialog.getLatestDialog().isShowing(), 20000);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void loginWithAWrongPasswordGetsTheServersMessageThenLogsInAndOut() throws Exception {
		MainTabActivity main = AppRun.start();
		// The wrong password gets the server's 密码错误 as a toast and leaves login off.
		Activity personal = AppRun.login(main, "xiaoming", "654321");
		AppRun.waitUntil(() -> ShadowToast.showedToast("密码错误"), 20000);
		assertFalse(app.appData.contextData.login);

		// A second login on the same tab sets the title to the user name and the user id to 2, and
		// writes the password to account.json.
		AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> title(personal).equals("xiaoming"), 20000);
		assertEquals(2, app.appData.contextData.userId);
		assertTrue(account().contains("123456"));

		// The logout confirmation is answered before the click. Afterwards the title is the tab's
		// name again and the stored password is gone.
		DialogUser user = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_POSITIVE));
		button(personal, app.getString(R.string.logout)).performClick();
		user.await();
		AppRun.waitUntil(() -> title(personal).equals(app.getString(R.string.personal)), 20000);
		assertFalse(app.appData.contextData.login);
		assertFalse(account().contains("123456"));
	}

	@Test
	public void registerChecksTheFormThenTheServerStoresTheUserAndTheAppIsLoggedIn() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.tab(main, R.id.personal);
		button(personal, app.getString(R.string.register)).performClick();
		Activity reg = AppRun.follow(shadowOf(app).getNextStartedActivity());
		String submit = app.getString(R.string.submit);
		// Taking the user count before any submit lets the later check show that none of the
		// rejected submits added a user.
		int users = server.users.size();

		// Each failing submit corrects the previous error and reveals the next. The errors come in
		// this order: name length (one character is under 2), password mismatch, a doubtful email,
		// then no gender.
		type(reg, R.id.username, "李");
		assertEquals("用户名2-20个字符", tapForToast(reg, submit));
		type(reg, R.id.username, "李雷");
		type(reg, R.id.password, "secret1");
		type(reg, R.id.repassword, "secret2");
		assertEquals("新密码不匹配", tapForToast(reg, submit));
		type(reg, R.id.repassword, "secret1");
		type(reg, R.id.email, "lilei@example");
		assertEquals("邮箱可能有误", tapForToast(reg, submit));
		type(reg, R.id.email, "lilei@example.com");
		assertEquals("请选择性别", tapForToast(reg, submit));
		assertEquals(users, server.users.size());

		reg.findViewById(R.id.gender_female).performClick();
		type(reg, R.id.intro, "写 C++ & Android 的");
		assertEquals("注册成功", tapForToast(reg, submit));
		// The new user gets the next id, users + 1. The server keeps the password as lower-case
		// MD5, gender 1 for the female button, and the intro with its + and & intact.
		StubServer.User u = server.users.get(users + 1);
		assertEquals("李雷", u.name);
		assertEquals(StringUtil.md5("secret1").toLowerCase(), u.password);
		assertEquals("lilei@example.com", u.email);
		assertEquals(1, u.gender);
		assertEquals("写 C++ & Android 的", u.intro);
		// Success finishes the form and logs the new user in.
		assertTrue(reg.isFinishing());
		assertEquals(u.id, app.appData.contextData.userId);
		AppRun.waitUntil(() -> title(personal).equals("李雷"), 20000);
	}

	@Test
	public void aNameAndPasswordWithSpacesAroundAndADottedEmailRegisterAndAreKeptAsTheServerGotThem() {
		MainTabActivity main = AppRun.start();
		button(AppRun.tab(main, R.id.personal), app.getString(R.string.register)).performClick();
		Activity reg = AppRun.follow(shadowOf(app).getNextStartedActivity());
		// Surrounding spaces on the name and password, and a dotted, hyphenated email, must still
		// register. The name and password are kept trimmed.
		type(reg, R.id.username, " 韩梅梅 ");
		type(reg, R.id.password, "secret1 ");
		type(reg, R.id.repassword, "secret1 ");
		type(reg, R.id.email, "mei.han@mail-box.example.cn");
		reg.findViewById(R.id.gender_female).performClick();
		assertEquals("注册成功", tapForToast(reg, app.getString(R.string.submit)));
		assertEquals("韩梅梅", app.appData.contextData.username); // what the next start logs in with
		assertEquals("secret1", app.appData.contextData.password);
	}

	@Test
	public void editProfileNeedsTheOldPasswordAndTheServerStoresTheNewProfile() throws Exception {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> title(personal).equals("xiaoming"), 20000);
		button(personal, app.getString(R.string.edit)).performClick();
		Activity edit = AppRun.follow(shadowOf(app).getNextStartedActivity());
		String save = app.getString(R.string.save);

		// Saving is refused first without the old password, then with a wrong one, each with its
		// own toast.
		assertEquals("请输入原密码", tapForToast(edit, save));
		type(edit, R.id.oldpassword, "111111");
		assertEquals("原密码错误", tapForToast(edit, save));
		type(edit, R.id.oldpassword, "123456");
		type(edit, R.id.password, "654321");
		type(edit, R.id.repassword, "654321");
		type(edit, R.id.email, "ming@example.org");
		edit.findViewById(R.id.gender_female).performClick();
		type(edit, R.id.intro, "改过的简介: C++ & Java, 1+1=2");
		assertEquals("修改成功", tapForToast(edit, save));
		// User 2 is the logged-in account. The server keeps the new password as lower-case MD5 and
		// the intro with its punctuation intact.
		StubServer.User u = server.users.get(2);
		assertEquals(StringUtil.md5("654321").toLowerCase(), u.password);
		assertEquals("ming@example.org", u.email);
		assertEquals(1, u.gender);
		assertEquals("改过的简介: C++ & Java, 1+1=2", u.intro);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void theNextStartLogsInWithTheStoredAccount() throws Exception {
		MainTabActivity main = AppRun.start();
		AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> app.appData.contextData.login, 20000);
		// Finishing the activity and rebuilding the data singleton stand in for a restart, so the
		// account fields must come back from the stored files.
		main.finish();
		AppRun.idle(200);
		newProcessData();
		assertEquals("123456", app.appData.contextData.password); // read back from account.json
		assertEquals("xiaoming@example.com", app.appData.contextData.email);

		// The new start logs in by itself with the stored account: the title becomes the name and
		// the user id is 2.
		main = AppRun.start();
		Activity personal = AppRun.tab(main, R.id.personal);
		AppRun.waitUntil(() -> title(personal).equals("xiaoming"), 20000);
		assertEquals(2, app.appData.contextData.userId);
	}

	@Test
	public void readingHistoryListsTheArticlesReadLatestFirstAndOpensOne() {
		MainTabActivity main = AppRun.start();
		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 20000);
		ListView homeList = AppRun.shown(home, android.R.id.list);
		// The titles of rows 0 and 2 are noted; each article is then read and left with Back.
		String first = AppRun.texts(home, R.id.title).get(0), third = AppRun.texts(home, R.id.title).get(2);
		AppRun.clickRow(homeList, 0);
		read(main, first);
		AppRun.clickRow(homeList, 2);
		read(main, third);

		Activity personal = AppRun.tab(main, R.id.personal);
		// Row 0 of the tab is the history, and it must hold exactly the two articles read, latest
		// first.
		ListView history = openRow(personal, 0, 2);
		assertEquals(Arrays.asList(third, first), AppRun.texts(history, R.id.title));
		// Opening the older entry from the history shows that article in the reader.
		AppRun.clickRow(history, 1);
		read(main, first);
	}

	@Test
	public void favouritesListTheServersCollectsPagedAndOneRemovedInTheReaderLeavesTheList() throws Exception {
		StubServer server = AppRun.server();
		// Creates 22 collected articles for user 2 in category 1, ids 100 to 121. The first load
		// shows 20, with the newest collect, 收藏文章21, on top. A pull-up from the last row then
		// loads the other 2.
		for (int i = 0; i < 22; i++) {
			AppRun.addArticle(100 + i, 1, "收藏文章" + i);
			StubServer.Collect c = new StubServer.Collect();
			c.id = ++server.collectSeq;
			c.userId = 2;
			c.articleId = 100 + i;
			server.collects.add(c);
		}
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> app.appData.contextData.login, 20000);
		ListView list = openRow(personal, 1, 20);
		assertEquals("收藏文章21", AppRun.texts(list, R.id.title).get(0));
		list.setSelection(19);
		AppRun.idle(100);
		AppRun.drag(list, -300);
		AppRun.waitUntil(() -> list.getAdapter().getCount() == 22, 20000);

		list.setSelection(0);
		AppRun.idle(100);
		// The collect button in the reader removes the favourite. The server drops to 21 collects,
		// and the open list shrinks to 21 without a reload, leaving 收藏文章20 on top.
		AppRun.clickRow(list, 0);
		AppRun.<View>shown(reader(main, "收藏文章21"), R.id.button4).performClick(); // the toolbar's collect button
		AppRun.waitUntil(() -> server.collects.size() == 21 && list.getAdapter().getCount() == 21, 20000);
		read(main, "收藏文章21");
		assertEquals("收藏文章20", AppRun.texts(list, R.id.title).get(0));
	}

	@Test
	public void myCommentsShowTheUsersCommentsWithTheirArticlesAndATapOpensTheArticle() throws Exception {
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> app.appData.contextData.login, 20000);
		// Row 2 opens my comments, rendered as a page in a web view.
		AppRun.clickRow(AppRun.shown(personal.getWindow().getDecorView(), android.R.id.list), 2);
		String[] page = new String[1];
		// Waits until the last page loaded into the fragment's web view contains an articleindex
		// attribute, which means the comments page is in.
		AppRun.waitUntil(() -> {
			UserCommentListFragment f = (UserCommentListFragment) shownFragment(personal, "fragment1");
			List<String> pages = f == null || f.getView() == null ? null
					: ((PageWebView) Shadow.extract(f.getView().findViewById(R.id.webView))).loaded;
			page[0] = pages == null || pages.isEmpty() ? "" : pages.get(pages.size() - 1);
			return page[0].contains("articleindex=\"");
		}, 20000);
		// Each comment is shown with its article's title after 原文：.
		assertTrue(page[0].contains("写得很清楚，谢谢分享") && page[0].contains("原文：Java 17 新特性一览"));
		assertTrue(page[0].contains("拒绝策略那部分很实用") && page[0].contains("原文：Java 并发编程入门：线程池"));

		UserCommentListFragment f = (UserCommentListFragment) shownFragment(personal, "fragment1");
		View web = f.getView().findViewById(R.id.webView);
		// A tap at 60, 160 must become a javascript call that asks the page for the comment under
		// that point.
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 160, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 160, 0));
		AppRun.idle(100);
		List<String> loaded = ((PageWebView) Shadow.extract(web)).loaded;
		assertTrue(loaded.get(loaded.size() - 1).startsWith("javascript:theApp.onClickArticleIndex(getArticleIndex("));
		// what that script does when the point falls in the second comment (articleindex="1")
		assertTrue(page[0].contains("articleindex=\"1\""));
		// Calling the handler directly with index 1 opens the second comment's article in the
		// reader.
		f.onClickArticleIndex("1");
		read(main, "Java 并发编程入门：线程池");
	}

	@Test
	public void myExtractsListTheServersExtractsAndAnEditIsStoredAndShown() throws Exception {
		StubServer server = AppRun.server();
		// Two extracts of article 1 for user 2 are added in order, and the list shows the later
		// one first.
		for (String text : new String[] { "第一段摘抄", "第二段摘抄" }) {
			StubServer.Extract e = new StubServer.Extract();
			e.id = ++server.extractSeq;
			e.userId = 2;
			e.articleId = 1;
			e.content = text;
			e.time = "2024-03-01 12:00:00";
			server.extracts.add(e);
		}
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> app.appData.contextData.login, 20000);
		ListView list = openRow(personal, 3, 2);
		assertEquals(Arrays.asList("第二段摘抄", "第一段摘抄"), AppRun.texts(list, R.id.title));

		// Row 1 is the older extract, which opens in the edit fragment tagged fragment_item.
		AppRun.clickRow(list, 1);
		AppRun.waitUntil(() -> shownFragment(personal, "fragment_item") != null && shownFragment(personal, "fragment_item").getView() != null, 20000);
		View edit = shownFragment(personal, "fragment_item").getView();
		((EditText) edit.findViewById(R.id.editText)).setText("改过的摘抄 <A & B> 1+1");
		// The text with <, > and & must reach the server unchanged. The edit fragment then closes
		// and the list row updates in place.
		button(personal, app.getString(R.string.submit)).performClick();
		AppRun.waitUntil(() -> "改过的摘抄 <A & B> 1+1".equals(server.extracts.get(0).content) && shownFragment(personal, "fragment_item") == null, 20000);
		assertEquals(Arrays.asList("第二段摘抄", "改过的摘抄 <A & B> 1+1"), AppRun.texts(list, R.id.title));
	}

	@Test
	public void anExtractSubmittedJustBeforeTheDeviceIsTurnedIsStored() throws Exception {
		StubServer server = AppRun.server();
		StubServer.Extract e = new StubServer.Extract();
		e.id = ++server.extractSeq;
		e.userId = 2;
		e.articleId = 1;
		e.content = "第一段摘抄";
		server.extracts.add(e);
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.clickRow(openRow(personal, 3, 1), 0);
		AppRun.waitUntil(() -> shownFragment(personal, "fragment_item") != null && shownFragment(personal, "fragment_item").getView() != null, 20000);
		((EditText) shownFragment(personal, "fragment_item").getView().findViewById(R.id.editText)).setText("改过的摘抄");
		// The submit's held answers run only after AppRun.turn, so they arrive after the turn. The
		// new text must still be stored on the server.
		List<Runnable> answer = AppRun.holdRequests(() -> button(personal, app.getString(R.string.submit)).performClick());
		AppRun.turn(main);
		answer.forEach(Runnable::run);
		AppRun.idle(300);
		assertEquals("改过的摘抄", e.content);
	}

	@Test
	public void pointsShowTheServersBalanceBuyAnAdFreePeriodAndThePayeeRowsShowTheServersPayee() throws Exception {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		// Waits for the login to sync the balance of 80.
		AppRun.waitUntil(() -> app.appData.contextData.synedOffer == 80, 20000);
		ListView points = openRow(personal, 4, 7); // header, 5 rows, footer
		assertEquals("有效积分： 80", ((TextView) points.getChildAt(0)).getText().toString());

		// the spinner reports a choice at its next layout, with the chosen view, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		find(points, Spinner.class).setSelection(1); // 1个月, 100 points
		AppRun.idle(100);
		int toasts = ShadowToast.shownToastCount();
		// The 1个月 choice costs 100 against a balance of 80, so the click gives exactly one toast,
		// 积分不足.
		AppRun.clickRow(points, 2);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("积分不足", ShadowToast.getTextOfLatestToast());

		find(points, Spinner.class).setSelection(0); // 半个月, 50 points
		AppRun.idle(100);
		// Half a month costs 50: 80 minus 50 leaves 30 on the server, and adExpire moves more than
		// 14 days past now. The header then shows 30.
		assertEquals("已成功购买半个月免广告", buy(points));
		StubServer.User u = server.users.get(2);
		assertEquals(30, u.offer);
		assertTrue(u.adExpire > System.currentTimeMillis() / 1000 + 14 * 86400);
		AppRun.waitUntil(() -> ((TextView) points.getChildAt(0)).getText().toString().equals("有效积分： 30"), 20000);
		// The expiry date is formatted in GMT+8, as the row shows it.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		assertEquals("去除广告 (到期：" + day.format(new Date(u.adExpire * 1000)) + ")", AppRun.texts(points, R.id.leftTextView).get(0));

		// the payee of the server's setting, on the WeChat segment of a points bag row
		((RadioButton) ((ViewGroup) points.findViewById(R.id.seg)).getChildAt(1)).performClick();
		// Row 4 is a points bag row. Its pay dialog shows the payee id and nickname separated by
		// CRLF, and confirming copies only the id.
		AppRun.clickRow(points, 4);
		Dialog pay = ShadowDialog.getLatestDialog();
		ArrayList<View> found = new ArrayList<>();
		pay.getWindow().getDecorView().findViewsWithText(found, "微信号：readit_stub_payee\r\n昵称：读IT测试收款", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		DialogUser.click(pay, DialogInterface.BUTTON_POSITIVE);
		AppRun.idle(100);
		assertEquals("微信号已复制", ShadowToast.getTextOfLatestToast());
		assertEquals("readit_stub_payee", ((ClipboardManager) personal.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp") // a small screen: the list scrolls
	public void pointsScrolledDownAndBackKeepTheMonthChoiceOnItsRowAndThePayWaysOnTheirs() throws Exception {
		StubServer server = AppRun.server();
		// Appends two price entries to the setting's points bags, making 9 list items with the
		// header and footer.
		server.serverSetting = server.serverSetting.replace("\"price\": 10}]", "\"price\": 10}, {\"offer\": 2500, \"price\": 20}, {\"offer\": 6000, \"price\": 45}]");
		MainTabActivity main = AppRun.start();
		Activity personal = AppRun.login(main, "xiaoming", "123456");
		AppRun.waitUntil(() -> app.appData.contextData.login, 20000);
		ListView points = openRow(personal, 4, 9);
		for (int step = 0; step < 60; step++) {
			points.scrollListBy(step < 30 ? 20 : -20);
			for (int i = 0; i < points.getChildCount(); i++) {
				int row = points.getFirstVisiblePosition() + i - 1; // after the header
				// Through all the recycling, only row 1 may hold the month spinner and only row 2
				// the pay-way segment.
				assertEquals(row == 1, find(points.getChildAt(i), Spinner.class) != null);
				assertEquals(row == 2, points.getChildAt(i).findViewById(R.id.seg) != null);
			}
		}
	}

	@Test
	public void theBannersRemoveAdButtonOpensPointsAndTheServerRefusesWhenItsBalanceIsShort() throws Exception {
		StubServer server = AppRun.server();
		// Turns on the banner and its remove-ad guide in the server setting.
		server.serverSetting = server.serverSetting.replace("\"showbanner\": 0", "\"showbanner\": 1").replace("\"showremoveguide\": 0", "\"showremoveguide\": 1");
		MainTabActivity main = AppRun.start();
		AppRun.login(main, "admin", "admin123");
		AppRun.waitUntil(() -> app.appData.contextData.synedOffer == 1000, 20000);
		server.users.get(1).offer = 40; // spent since, on another device

		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.remove_ad), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).isShown());
		// The remove-ad button opens the points screen, which still shows the synced 1000.
		found.get(0).performClick();
		Activity pointsActivity = AppRun.follow(shadowOf(app).getNextStartedActivity());
		ListView points = AppRun.shown(pointsActivity.getWindow().getDecorView(), android.R.id.list);
		assertEquals("有效积分： 1000", ((TextView) points.getChildAt(0)).getText().toString());
		// The server refuses with a message naming the 50 needed and the 40 held, and leaves both
		// the balance and the expiry unchanged.
		assertEquals("积分不足, 需要50积分, 现有40积分", buy(points));
		assertEquals(40, server.users.get(1).offer);
		assertEquals(0, server.users.get(1).adExpire);
	}
}
