/*
 * Drives the whole app under Robolectric against a StubServer to check work that runs outside user
 * taps: push registration and notification clicks, new-article badges after returning to the
 * foreground, sending read counts, syncing offline points, the banner, and shake-to-change-skin.
 * Every test starts with AppRun.server() and then AppRun.start(). Helpers fake what the system
 * would do: delivering a push click intent, moving the process between foreground and background
 * through the ActivityManager shadow plus activity lifecycle calls, and waiting until the reader's
 * web view has loaded text from a given article.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import wwk.common.util.FileUtil;
import wwk.read.it.data.Article;
import wwk.read.it.data.ContextData;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

/** Push, new-article badges, read counts, points sync, shake and the banner: the jobs the app does beside its screens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	private static TheApplication app() {
		return (TheApplication) RuntimeEnvironment.getApplication();
	}

	/** The notification click the push service delivers for a pushed article of the server. */
	private static Intent pushClick(StubServer server, int id) {
		// The intent copies the server article's title, brief, category and date, so the app sees
		// the same article the stub serves; id 3 and id 4 later resolve to their reader text
		// through this.
		StubServer.Article a = server.article(id);
		String href = "http://127.0.0.1:" + server.port() + "/a/" + id + ".html";
		// custom_content is JSON with an "article" object; its href points at this stub server's
		// port, so opening the article hits the stub and not a real host.
		return new Intent("com.baidu.android.pushservice.action.notification.CLICK").setPackage("wwk.read.it")
				.putExtra("title", a.title).putExtra("description", a.brief)
				.putExtra("custom_content", "{\"article\":{\"id\":" + id + ",\"catecode\":" + a.category + ",\"href\":\"" + href
						+ "\",\"time\":\"" + a.date + "\"}}");
	}

	private static void awaitReader(MainTabActivity main, String text) {
		// The reader is a fragment added under the tag ArticleFragmentTag on the main screen's
		// fragment manager; it only exists once a click or a push has been handled.
		AppRun.waitUntil(() -> main.getFragmentManager().findFragmentByTag("ArticleFragmentTag") != null, 20000);
		WebView web = main.getFragmentManager().findFragmentByTag("ArticleFragmentTag").getView().findViewById(R.id.webView);
		// PageWebView records every page or javascript: URL the web view was given, so matching
		// text here proves the article's content reached the reader.
		AppRun.waitUntil(() -> ((PageWebView) Shadow.extract(web)).loaded.stream().anyMatch(p -> p.contains(text)), 20000);
	}

	/** The home list once it shows the server's 4 home articles. */
	private static ListView homeList(MainTabActivity main) {
		View home = main.getCurrentActivity().getWindow().getDecorView();
		// Rows having titles only shows the list has started filling; the exact count of 4 is
		// checked on the next wait.
		AppRun.waitUntil(() -> AppRun.texts(home, R.id.title).size() > 0, 20000);
		ListView list = AppRun.shown(home, android.R.id.list);
		AppRun.waitUntil(() -> list.getAdapter().getCount() == 4, 20000);
		return list;
	}

	/** The user leaves the app (Home) or comes back to it: the process importance changes and the system stops or restarts the main screen. */
	private static void foreground(MainTabActivity main, boolean on) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), 1, null);
		// The importance is what the app reads to tell foreground from background; setting it
		// before the lifecycle calls makes the app see the new state when its onStop or onRestart
		// code runs.
		p.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
		Instrumentation sys = InstrumentationRegistry.getInstrumentation();
		if (on) {
			// Returning from background goes restart, start, resume, which is the real order after
			// onStop; leaving stops after pausing and does not destroy.
			sys.callActivityOnRestart(main);
			sys.callActivityOnStart(main);
			sys.callActivityOnResume(main);
		} else {
			sys.callActivityOnPause(main);
			sys.callActivityOnStop(main);
		}
		// Gives background jobs started by the lifecycle change time to post their results.
		AppRun.idle(100);
	}

	@Test
	public void pushRegistersTheDeviceAndAClickedNotificationOpensItsArticleInTheRunningApp() {
		StubServer server = AppRun.server();
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // granted at an earlier start
		MainTabActivity main = AppRun.start();
		// deviceId is only read after start, because the app sets it while starting up.
		String device = app().appData.deviceInfo.deviceId;
		// Registration is asynchronous: the device first appears on the server without a push
		// token and gets it later, so both conditions are awaited.
		AppRun.waitUntil(() -> server.devices.containsKey(device) && server.devices.get(device).pushToken != null, 20000);
		assertFalse(server.devices.get(device).pushToken.isEmpty());

		app.sendBroadcast(pushClick(server, 3));
		AppRun.idle(100);
		// The receiver does not hand the intent to the running activity; it asks for
		// MainTabActivity to start, and the test then replays that as onNewIntent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
		Instrumentation sys = InstrumentationRegistry.getInstrumentation(); // singleTask: the running one gets it
		sys.callActivityOnPause(main);
		sys.callActivityOnNewIntent(main, intent);
		sys.callActivityOnResume(main);
		awaitReader(main, "Flex 布局让水平和垂直居中变得简单");
		// View id 1 is the banner; null means no banner was added.
		assertNull(main.findViewById(1)); // the seed's serverSetting has banners off
	}

	@Test
	public void aPushedArticleWithAPictureGetsTheServersCountsInTheReader() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		app().sendBroadcast(pushClick(server, 5));
		AppRun.idle(100);
		Instrumentation sys = InstrumentationRegistry.getInstrumentation();
		sys.callActivityOnPause(main);
		sys.callActivityOnNewIntent(main, shadowOf(app()).getNextStartedActivity());
		sys.callActivityOnResume(main);
		// Article 5 has a picture, and the read counts reach the page as a setReadTimes javascript
		// call, not as part of the HTML.
		awaitReader(main, "javascript:setReadTimes(");
	}

	@Test
	public void aClickedNotificationStartsTheAppThroughTheSplashAndOpensItsArticle() {
		StubServer server = AppRun.server();
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// No activity is running yet, so the same click starts the app through SplashActivity
		// instead of MainTabActivity.
		app.sendBroadcast(pushClick(server, 4));
		AppRun.idle(100);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		Activity splash = AppRun.follow(intent);
		Intent[] next = new Intent[1];
		// The splash hands over to the main screen only after its own startup work; the
		// single-element array lets the lambda hand the started intent back out.
		AppRun.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000);
		awaitReader((MainTabActivity) AppRun.follow(next[0]), "高效的会议从一份清楚的议程开始");
	}


	@Test
	public void comingToTheForegroundShowsTheServersNewArticleCountsOnTheTabsAndCategoryRows() {
		StubServer server = AppRun.server();
		MainTabActivity main = AppRun.start();
		homeList(main);
		foreground(main, false);
		// Articles are added while the app is in the background, so only the foreground refresh
		// can bring their counts.
		AppRun.addArticle(13, 0, "新文章13");
		AppRun.addArticle(14, 1, "新文章14");
		AppRun.addArticle(15, 4, "新文章15");
		foreground(main, true);
		AppRun.waitUntil(() -> main.findViewById(100) != null, 20000);
		// One article was added to category 0, so view 100 shows 1; view 101 shows 10, the sum of
		// the five category badges 2+1+2+3+2.
		assertEquals("1", ((TextView) main.findViewById(100)).getText().toString());
		assertEquals("10", ((TextView) main.findViewById(101)).getText().toString());

		ListView rows = AppRun.shown(AppRun.tab(main, R.id.category).getWindow().getDecorView(), android.R.id.list);
		// Each badge is its base count plus what was just added: article 14 raises Java from 1 to
		// 2, and article 15 raises 职场 from 2 to 3.
		assertEquals(Arrays.asList("2", "1", "2", "3", "2"), AppRun.texts(rows, R.id.badgeView)); // Java, Android, Web, 职场, 闲谈: none opened yet
	}

	private static int readState(int articleId) {
		// The id is concatenated into the SQL; callers pass only ints. A missing row would make
		// getInt fail after moveToFirst returns false.
		Cursor c = app().sqliteUtil.query("select readState from list_table where articleId=" + articleId);
		c.moveToFirst();
		int s = c.getInt(0);
		c.close();
		return s;
	}

	@Test
	public void articlesReadAreSentAtStartAndWhenTheAppGoesToTheBackgroundAndTheLocalCountsReset() {
		StubServer server = AppRun.server();
		// A row with a last-read time but not yet sent (readState 1 after updateLastReadTime)
		// stands for a read from an earlier run.
		Article earlier = new Article(); // read in an earlier run that ended before sending it
		earlier.articleId = 5;
		earlier.categoryCode = 5;
		earlier.title = server.article(5).title;
		earlier.datetime = server.article(5).date;
		earlier.href = earlier.thumbnailUrl = earlier.briefDesc = "";
		earlier.insertOrUpdate(app().sqliteUtil);
		earlier.updateLastReadTime(app().sqliteUtil);
		int reads5 = server.article(5).reads;
		MainTabActivity main = AppRun.start();
		// At start the pending read of article 5 is sent, so the server count goes up by exactly
		// one and the row moves to readState 2.
		AppRun.waitUntil(() -> server.article(5).reads == reads5 + 1, 20000);
		assertEquals(2, readState(5));
		ListView home = homeList(main);
		int reads = server.article(12).reads;
		AppRun.clickRow(home, 0);
		awaitReader(main, "深色模式可以减少夜间阅读时的眼睛疲劳");
		// Opening article 12 only marks it locally (state 1); nothing is sent until the app goes
		// to the background.
		assertEquals(1, readState(12));

		foreground(main, false);
		AppRun.waitUntil(() -> server.article(12).reads == reads + 1, 20000);
		assertEquals(2, readState(12));
		foreground(main, true);
		// A second background trip with nothing new read must not send article 12 again; the count
		// stays at reads + 1.
		foreground(main, false);
		AppRun.idle(500);
		assertEquals(reads + 1, server.article(12).reads);
	}

	@Test
	public void pointsEarnedOfflineAreSentWithAFetchedTokenAndTheBalanceIsStored() {
		StubServer server = AppRun.server();
		ContextData data = app().appData.contextData;
		// Points earned offline sit in unsyningOffer with a description; save persists them so the
		// start-up sync finds them.
		data.unsyningOffer = 50; // earned before, not yet sent
		data.unsyningOfferDesc = "分享文章";
		data.save(app());
		AppRun.start();
		String device = app().appData.deviceInfo.deviceId;
		// synedOffer reaching 50 means the server accepted the batch; the token the app fetched
		// for it must match the server's, and the in-flight amount is cleared both in memory and
		// in preferences.
		AppRun.waitUntil(() -> data.synedOffer == 50, 20000);
		assertEquals(50, server.devices.get(device).offer);
		assertEquals(server.devices.get(device).token, data.verifyToken);
		assertEquals(0, data.syningOffer);
		assertEquals(0, FileUtil.getPreferenceInt(app(), "syningOffer", -1));

		// This value has 13 significant digits, so it must be stored and reloaded without loss;
		// the delta of 0 demands an exact round trip.
		data.syningId = 1765843200123d; // a batch's id (its millisecond time) survives a restart exactly
		data.save(app());
		ContextData restarted = new ContextData();
		restarted.load(app());
		assertEquals(data.syningId, restarted.syningId, 0);
	}

	@Test
	public void anAdFreePeriodFromTheServerIsStoredAndNoBannerShows() {
		StubServer server = AppRun.server();
		server.serverSetting = server.serverSetting.replace("\"showbanner\": 0", "\"showbanner\": 1");
		// Presetting AndroidUUID makes the app reuse the id dev-1, so the server record prepared
		// below is the one it syncs with.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("AndroidUUID", "dev-1").commit(); // id kept from an earlier start
		StubServer.Device d = new StubServer.Device();
		d.id = "dev-1";
		d.offer = 200;
		// adExpire is in seconds, 30 days of 86400 s from now; the stored adExpireTime may differ
		// by at most 1.
		d.adExpire = System.currentTimeMillis() / 1000 + 30 * 86400;
		server.devices.put(d.id, d);
		MainTabActivity main = AppRun.start();
		ContextData data = app().appData.contextData;
		AppRun.waitUntil(() -> data.synedOffer == 200, 20000);
		assertEquals(d.adExpire, data.adExpireTime, 1);
		assertFalse(data.isShowAd());
		AppRun.idle(500);
		// Although the server turns banners on, the ad-free period keeps view 1 from being added
		// even after half a second more.
		assertNull(main.findViewById(1));
	}

	@Test
	public void theBannerShowsOnTheTabBarAndItsRemoveButtonOpensThePointsPage() {
		StubServer server = AppRun.server();
		server.serverSetting = server.serverSetting.replace("\"showbanner\": 0", "\"showbanner\": 1").replace("\"showremoveguide\": 0", "\"showremoveguide\": 1");
		MainTabActivity main = AppRun.start();
		AppRun.waitUntil(() -> main.findViewById(1) != null && main.findViewById(1).getVisibility() == View.VISIBLE, 20000);
		View banner = main.findViewById(1);
		int[] at = new int[2], tabs = new int[2];
		banner.getLocationOnScreen(at);
		main.findViewById(R.id.radiogroup).getLocationOnScreen(tabs);
		// The banner is placed so its bottom edge sits 5 pixels below the tab bar's top,
		// overlapping the tabs by that much.
		assertEquals(tabs[1] + 5, at[1] + banner.getHeight());
		AppRun.waitUntil(() -> main.findViewById(2) != null && main.findViewById(2).isShown(), 20000);
		// View id 2 is the remove button shown because showremoveguide is 1; clicking it must
		// start PointsActivity.
		main.findViewById(2).performClick();
		assertEquals(PointsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aShakeChangesTheSkinWithTheSoundWhileTheAppIsInTheForeground() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer registered in the shadow, the app would have no sensor to
		// listen to.
		shadowOf(sensors).addSensor(accelerometer); // the device's
		MainTabActivity main = AppRun.start();
		Runnable shake = () -> shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 3, 18, 9 }).build());
		shake.run();
		assertEquals(1, SkinManager.skinIndex());
		assertEquals(1, app().setting.skinIndex);
		SoundPool sound = ReflectionHelpers.getField(main, "soundPool");
		// SoundPool plays only once its resource reports loaded, so the test reports the load for
		// the shake sound.
		shadowOf(sound).notifyResourceLoaded(R.raw.shake, true); // the system loaded the sound
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.shake));
		AppRun.idle(600);
		shake.run();
		assertEquals(0, SkinManager.skinIndex());
		// Two shakes played the sound twice; the 600 ms idle before the second shake lets the
		// first one's handling finish.
		assertEquals(2, shadowOf(sound).getResourcePlaybacks(R.raw.shake).size());

		foreground(main, false);
		AppRun.idle(600);
		shake.run();
		// In the background the listener no longer acts, so the skin stays at 0.
		assertEquals(0, SkinManager.skinIndex());
	}
}
