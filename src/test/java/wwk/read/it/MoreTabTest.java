/*
 * Exercises the More tab's rows end to end on a started app. Covered are the nearby-readers map
 * with location sharing, and the settings list for skin, shake and cache clearing. Also covered
 * are the about page with its update and mail links, the QR scanner's result dialogs, the list's
 * row recycling and the server-controlled store row. position finds rows by the string id each row
 * uses as its item id, so tests do not depend on the row order the server setting can change.
 * openRow clicks such a row, and pushedList fetches the list of the screen it pushes under the tag
 * fragment1. Several tests set system properties that the run reads, and one clears its property
 * again in finally.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import wwk.common.qr.QrActivity;
import wwk.common.util.FileUtil;
import wwk.read.it.data.Article;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

/** The jobs of the More tab: nearby readers, settings, about, the QR scan and the store page. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

	/**
	 * Searches the view tree depth-first for the first TextView whose whole text equals text,
	 * checking a view before its children. It returns null if none matches.
	 */
	private static TextView byText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = byText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	/** Opens a row of the More list by its title's string id; returns the tab activity. */
	private static MoreActivity openRow(MainTabActivity main, int title) {
		MoreActivity more = (MoreActivity) AppRun.tab(main, R.id.more);
		AppRun.clickRow(AppRun.shown(more.getWindow().getDecorView(), android.R.id.list), position(more, title));
		AppRun.idle(300);
		return more;
	}

	private static ListView pushedList(MoreActivity more) {
		return more.getSupportFragmentManager().findFragmentByTag("fragment1").getView().findViewById(android.R.id.list);
	}

	private static int position(MoreActivity more, int title) {
		return position((ListView) AppRun.shown(more.getWindow().getDecorView(), android.R.id.list), title);
	}

	/**
	 * Returns -1 when no row has that id; for example, the nearby row when the server hides it.
	 */
	private static int position(ListView list, int title) {
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemIdAtPosition(i) == title) return i;
		return -1;
	}

	private static List<String> badge(ListView list, int title) {
		// Uses the row's adapter position as a child index, so it is correct only while the list
		// is scrolled to the top.
		return AppRun.texts(list.getChildAt(position(list, title)), R.id.badgeView);
	}

	@Test
	public void nearbyReadersAreMarkedOnTheMapAndSharingSendsThenClearsMyPosition() throws Exception {
		MapsInitializer.setNetworkEnable(false); // the host: no map servers to reach
		StubServer server = AppRun.server();
		// These coordinates are what the location fix reports; the shared position is compared
		// with them to within 1e-4.
		System.setProperty("amap.latitude", "31.2304");
		System.setProperty("amap.longitude", "121.4737");
		MainTabActivity main = AppRun.start();
		TheApplication app = (TheApplication) main.getApplication();
		// asked whether to share my location: not now
		DialogUser user = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_NEGATIVE));
		// The answer was registered before the row opens, because the share question shows while
		// the row is opening.
		View root = openRow(main, R.string.theNear).getWindow().getDecorView();
		user.await();
		AMap map = ((MapView) AppRun.shown(root, R.id.map)).getMap();
		// One marker per stub-server user. Each marker's title and snippet must equal the user's
		// name and their email above their intro.
		AppRun.waitUntil(() -> map.getMapScreenMarkers().size() >= 3, 20000);
		Set<String> titles = new HashSet<>();
		for (Marker m : map.getMapScreenMarkers()) titles.add(m.getTitle() + "|" + m.getSnippet());
		Set<String> users = new HashSet<>();
		for (StubServer.User u : server.users.values()) users.add(u.name + "|" + u.email + "\n" + u.intro);
		assertEquals(users, titles);
		StubServer.Device me = server.devices.get(app.appData.deviceInfo.deviceId);

		// The share button's text toggles between 共享位置 and 取消共享. The first click uploads the
		// position and turns enableLocate on; the second sets the server's position back to 0, 0.
		TextView share = byText(root, "共享位置");
		share.performClick();
		AppRun.waitUntil(() -> me.lat != 0, 20000);
		assertEquals(31.2304, me.lat, 1e-4);
		assertEquals(121.4737, me.lng, 1e-4);
		assertEquals("取消共享", share.getText().toString());
		assertTrue(app.setting.enableLocate);

		share.performClick();
		AppRun.waitUntil(() -> me.lat == 0 && me.lng == 0, 20000);
		assertEquals("共享位置", share.getText().toString());
	}

	@Test
	public void aFailedLocationFixLeavesTheSharedPositionAsItWas() {
		MapsInitializer.setNetworkEnable(false);
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		TheApplication app = (TheApplication) main.getApplication();
		StubServer.Device me = server.devices.get(app.appData.deviceInfo.deviceId);
		me.lat = 31.2304; // shared at an earlier start
		app.setting.enableLocate = true;
		System.setProperty("amap.errorCode", "12"); // no location permission
		// The finally clause clears the error property even if opening fails, so later tests get a
		// working fix.
		try {
			openRow(main, R.string.theNear);
			AppRun.idle(1000);
		} finally {
			System.clearProperty("amap.errorCode");
		}
		// The failed fix must send no position, so the stored latitude stays as set.
		assertEquals(31.2304, me.lat, 1e-4);
	}

	@Test
	public void settingsSwitchTheSkinAndTheShakeSwitch() {
		MainTabActivity main = AppRun.start();
		TheApplication app = (TheApplication) main.getApplication();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// With the shake switch on, the tab activity itself listens to the sensor.
		assertTrue(shadowOf(sensors).hasListener(main));
		MoreActivity more = openRow(main, R.string.setting);
		ListView list = pushedList(more);
		// Row 2 is the second skin. Choosing it makes skinIndex 1 and writes it to the setting
		// file as JSON. It also moves the check mark from row 1 to row 2 and repaints the list
		// background with the skin's bgColor.
		AppRun.clickRow(list, 2);
		AppRun.idle(300);
		assertEquals(1, SkinManager.skinIndex());
		assertTrue(FileUtil.readString(app.getFileStreamPath("setting").getPath(), "utf-8").contains("\"skinIndex\":1"));
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imageView).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.imageView).getVisibility());
		assertEquals(SkinManager.getColor("bgColor"), ((ColorDrawable) list.getBackground()).getColor());

		// Row 3 toggles shake off, so the activity drops its sensor listener and the row's mark
		// hides.
		AppRun.clickRow(list, 3);
		AppRun.idle(300);
		assertFalse(app.setting.shakeChangeSkin);
		assertFalse(shadowOf(sensors).hasListener(main));
		assertEquals(View.INVISIBLE, list.getChildAt(3).findViewById(R.id.imageView).getVisibility());
	}

	private static int rows(TheApplication app) {
		// Counts the rows of list_table, closing the cursor before returning.
		Cursor c = app.sqliteUtil.query("select count(*) from list_table");
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static void clear(ListView list, int kind) {
		// Row 5 opens the clear-cache choice, and kind is the index of the item clicked. Taking
		// the toast count first lets the wait ignore older toasts, because the clear finishes
		// asynchronously.
		int toasts = ShadowToast.shownToastCount();
		AppRun.clickRow(list, 5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		AppRun.waitUntil(() -> ShadowToast.shownToastCount() > toasts, 20000);
		assertEquals("清除完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearingTheCacheByEachKindReportsItAndEmptiesThatStore() {
		MainTabActivity main = AppRun.start();
		TheApplication app = (TheApplication) main.getApplication();
		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 20000);
		// Opening the second home row makes the reader store the article under files/articles,
		// which gives that store something to clear.
		AppRun.clickRow(AppRun.shown(home, android.R.id.list), 1);
		File articles = new File(app.getFilesDir(), "articles");
		AppRun.waitUntil(() -> articles.list() != null && articles.list().length > 0, 20000);
		main.onBackPressed();
		// A one-word search history gives kind 3 something to delete.
		FileUtil.writeObject(FileUtil.getFilePathNameInFilesDir("hisWords.lst"), new ArrayList<>(Arrays.asList("Java")));
		int rows = rows(app);
		assertTrue(rows > 0);
		assertEquals(1, Article.query(app.sqliteUtil, 0, false).size());

		ListView list = pushedList(openRow(main, R.string.setting));
		// The kinds are cleared in an order where each clear is checked against stores the later
		// kinds still hold. Kind 2 empties what Article.query returned but keeps the history file.
		clear(list, 2);
		assertEquals(0, Article.query(app.sqliteUtil, 0, false).size());
		assertTrue(new File(app.getFilesDir(), "hisWords.lst").exists());
		// Kind 3 deletes the history file and leaves the articles directory.
		clear(list, 3);
		assertFalse(new File(app.getFilesDir(), "hisWords.lst").exists());
		assertTrue(articles.exists());
		// Kind 1 deletes the articles directory but keeps the list_table rows and the category
		// update time.
		clear(list, 1);
		assertFalse(articles.exists());
		assertEquals(rows, rows(app));
		assertTrue(FileUtil.getPreference(app, "category_0_updatetime") != null);
		// Kind 0 empties list_table and removes category_0_updatetime.
		clear(list, 0);
		assertEquals(0, rows(app));
		assertEquals(null, FileUtil.getPreference(app, "category_0_updatetime"));
	}

	@Test
	public void leavingTheSettingsDuringTheFullClearStillClearsEverything() {
		MainTabActivity main = AppRun.start();
		TheApplication app = (TheApplication) main.getApplication();
		// Waits for the first list load to record its update time, so the full clear has a
		// preference to remove.
		AppRun.waitUntil(() -> FileUtil.getPreference(app, "category_0_updatetime") != null, 20000);
		ListView list = pushedList(openRow(main, R.string.setting));
		CountDownLatch ahead = new CountDownLatch(1);
		AsyncTask.execute(() -> { // a request of the app, still running ahead of the clear
			try {
				// AsyncTask.execute uses the default serial executor, so any work queued there
				// after this task waits until the latch opens.
				ahead.await();
			} catch (InterruptedException e) {
			}
		});
		AppRun.clickRow(list, 5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Back leaves the settings screen while the clear is still queued, yet the clear must run
		// once the blocker is released.
		main.onBackPressed();
		AppRun.idle(300);
		ahead.countDown();
		AppRun.waitUntil(() -> rows(app) == 0 && FileUtil.getPreference(app, "category_0_updatetime") == null, 20000);
		AppRun.idle(300);
	}

	@Test
	public void aboutShowsTheVersionTheAnnouncedUpdateWithItsLinkAndContactUs() {
		// The server announces 2.5, above the app's 1.0. This puts a badge of 1 on the about row
		// and 1 in the view with id 104.
		AppRun.server().softVersion = 2.5;
		MainTabActivity main = AppRun.start();
		MoreActivity more = (MoreActivity) AppRun.tab(main, R.id.more);
		ListView list = AppRun.shown(more.getWindow().getDecorView(), android.R.id.list);
		assertEquals(Arrays.asList("1"), badge(list, R.string.about));
		assertEquals("1", ((TextView) main.findViewById(104)).getText().toString());

		AppRun.clickRow(list, position(list, R.string.about));
		ListView about = pushedList(more);
		TextView head = (TextView) about.getChildAt(0);
		// The header row shows the app name with its version, the latest version, and the site.
		assertEquals(main.getString(R.string.app_name) + " v1.0\n最新版本 v2.5\nwww.app-site.example", head.getText().toString());
		// Tapping the header opens the update link in a browser. With the server's update path
		// set, the link points at the stub server.
		head.performClick();
		Intent update = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://127.0.0.1:" + AppRun.server().port() + "/download/progread.apk", update.getDataString()); // channel 0: not the format

		// Row 1 is contact us: a chooser wrapping a SENDTO mailto intent.
		AppRun.clickRow(about, 1);
		Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		AppRun.server().softUpdatePath = null; // the next start's config has no softUpdate: the built-in link
		// A fresh start with the changed server gives an about header whose tap opens the built-in
		// address.
		more = (MoreActivity) AppRun.tab(AppRun.start(), R.id.more);
		AppRun.clickRow(AppRun.shown(more.getWindow().getDecorView(), android.R.id.list), position(more, R.string.about));
		((TextView) pushedList(more).getChildAt(0)).performClick();
		assertEquals("http://www.app-site.example/file/progread.apk", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());
	}

	/** A camera frame showing the QR code of the text. */
	private static Bitmap qr(String text) throws Exception {
		// Encodes at 300 by 300 with the UTF-8 hint so the Chinese texts survive. Each set module
		// becomes a black pixel and each unset one white, giving a bitmap decodeFrame can take.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++)
			for (int y = 0; y < 300; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
		return b;
	}

	@Test
	public void scanningOffersOpenForALinkCopyForTextAndFailsOnAnUnreadableFrame() throws Exception {
		MainTabActivity main = AppRun.start();
		openRow(main, R.string.qrcode);
		Application app = main.getApplication();
		QrActivity scan = (QrActivity) AppRun.follow(shadowOf(app).getNextStartedActivity());
		String[] camera = { Manifest.permission.CAMERA };
		// The scanner first asks for the camera permission.
		assertEquals(camera[0], shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
		scan.onRequestPermissionsResult(0, new String[0], new int[0]); // the system's dialog was interrupted: no answer
		// The grant is made before it is reported, so a permission check during the callback sees
		// it.
		shadowOf(app).grantPermissions(camera);
		scan.onRequestPermissionsResult(0, camera, new int[] { PackageManager.PERMISSION_GRANTED });

		// A link result offers a neutral open button and shows the link text. Answering with that
		// button starts a VIEW intent for the link.
		DialogUser user = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_NEUTRAL));
		scan.decodeFrame(qr("http://127.0.0.1/a/1.html"));
		assertTrue(byText(user.await().getWindow().getDecorView(), "http://127.0.0.1/a/1.html") != null);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1/a/1.html", open.getDataString());

		// A plain-text result shows no open button, and its positive button copies the text to the
		// clipboard.
		user = DialogUser.answerNext(20000, d -> {
			assertFalse(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
			DialogUser.click(d, DialogInterface.BUTTON_POSITIVE);
		});
		scan.decodeFrame(qr("读IT 你好"));
		user.await();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("读IT 你好", clip.getPrimaryClip().getItemAt(0).getText().toString());
		// A second copy replaces the first clip.
		user = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_POSITIVE));
		scan.decodeFrame(qr("第二段"));
		user.await();
		assertEquals("第二段", clip.getPrimaryClip().getItemAt(0).getText().toString()); // what a paste gives

		// A new ARGB_8888 bitmap is all transparent and holds no code, so decoding fails with a
		// toast.
		scan.decodeFrame(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		assertEquals("扫描失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp") // a small screen: the list scrolls
	public void theListScrolledDownAndBackShowsEachRowsTitleAndEachSpacerEmpty() {
		MainTabActivity main = AppRun.start();
		ListView list = AppRun.shown(AppRun.tab(main, R.id.more).getWindow().getDecorView(), android.R.id.list);
		// Scrolls 30 steps of 20 pixels down, then 30 back up, so rows leave the screen and are
		// recycled. After every step, each shown row's left text must be its own title. Rows with
		// item id 0, the spacers, must have no left text.
		for (int step = 0; step < 60; step++) {
			list.scrollListBy(step < 30 ? 20 : -20);
			for (int i = 0; i < list.getChildCount(); i++) {
				int title = (int) list.getItemIdAtPosition(list.getFirstVisiblePosition() + i);
				assertEquals(title == 0 ? Arrays.asList() : Arrays.asList(main.getString(title)), AppRun.texts(list.getChildAt(i), R.id.leftTextView));
			}
		}
	}

	@Test
	public void storePageOpensItsLinkAndItsBadgeGoesOnceVisitedAndTheNearbyRowIsHidden() {
		StubServer server = AppRun.server();
		String store = "http://127.0.0.1:" + server.port() + "/store";
		// Rewrites the stub's setting JSON to give a store URL, show the store row and hide the
		// nearby row. Each replace target must match the stub's text exactly, or that setting
		// stays unchanged.
		server.serverSetting = server.serverSetting.replace("\"storeurl\": \"\"", "\"storeurl\": \"" + store + "\"")
				.replace("\"showstore\": 0", "\"showstore\": 1").replace("\"hidethenear\": 0", "\"hidethenear\": 1");
		MainTabActivity main = AppRun.start();
		MoreActivity more = (MoreActivity) AppRun.tab(main, R.id.more);
		ListView list = AppRun.shown(more.getWindow().getDecorView(), android.R.id.list);
		assertEquals(-1, position(list, R.string.theNear));
		// An unvisited store row has badge 1, which also shows in view 104.
		assertEquals(Arrays.asList("1"), badge(list, R.string.progoods));
		assertEquals("1", ((TextView) main.findViewById(104)).getText().toString());

		AppRun.clickRow(list, position(list, R.string.progoods));
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		// The store opens in WebActivity with the URL as the url extra, and its web view must load
		// that URL.
		assertEquals(store, intent.getStringExtra("url"));
		WebActivity web = (WebActivity) AppRun.follow(intent);
		AppRun.idle(300);
		assertTrue(((PageWebView) Shadow.extract(web.findViewById(R.id.webView))).loaded.contains(store));
		AppRun.idle(300);
		// After the visit the badge is gone, and view 104 no longer exists in the tab activity.
		assertEquals(Arrays.asList(), badge(list, R.string.progoods));
		assertEquals(null, main.findViewById(104));
	}
}
