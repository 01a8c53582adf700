/*
 * Checks start-up from the launcher to a filled home list: the server configuration is saved, the
 * first page shows the newest article, pull-up loads more, a device id is made when the phone
 * withholds its identifiers, and a cancelled permission request still leads to the main screen.
 * Tests either use AppRun.start or build the splash activity themselves to step through the
 * permission flow.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import wwk.common.util.StringUtil;
import wwk.read.it.engine.TheApplication;

/** The start of the program: from the launcher activity to the home list filled from the server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartWaitsForTheConfigAndListsTheHomeArticlesNewestFirstThenPullUpLoadsOlder() {
		StubServer server = AppRun.server();
		for (int i = 0; i < 25; i++) AppRun.addArticle(100 + i, 0, "文章" + i);
		MainTabActivity main = AppRun.start();
		// The config file already exists once start returns.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "serverSetting.json").exists());

		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 15000);
		ListView list = AppRun.shown(home, android.R.id.list);
		assertEquals(server.article(124).title, AppRun.texts(home, R.id.title).get(0));
		assertEquals(20, list.getAdapter().getCount());

		list.setSelection(19);
		AppRun.idle(100);
		AppRun.drag(list, -300);
		AppRun.waitUntil(() -> list.getAdapter().getCount() > 20, 15000);
		// The expected 29 exceeds the 25 articles added here, so it also depends on what else the
		// stub server returns for this list.
		assertEquals(29, list.getAdapter().getCount());
	}

	@Test
	public void aPhoneOfTodayRefusingItsIdAndHidingItsWifiMacStillStartsWithAnIdOfItsOwn() {
		// as Android 10 on does to a normal app that holds READ_PHONE_STATE; its wifi MAC is the OS's placeholder
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		MainTabActivity main = AppRun.start();
		String id = ((TheApplication) main.getApplication()).appData.deviceInfo.deviceId;
		// The hash of the placeholder MAC would be the same on every such phone, so it cannot be
		// this device's id.
		assertNotEquals(StringUtil.md5("02:00:00:00:00:00"), id);
		View home = main.getCurrentActivity().getWindow().getDecorView();
		AppRun.waitUntil(() -> !AppRun.texts(home, R.id.title).isEmpty(), 15000);
	}

	@Test
	public void anInterruptedPermissionRequestStillGoesOnToTheMainScreen() throws Exception {
		AppRun.server();
		// Built directly instead of through AppRun.start so the permission callback can be driven
		// by hand.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Consumes the permission dialog's intent so the later wait sees only activities started
		// afterwards.
		shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
		// Registered before the callback, so the dialog the app shows in response is answered with
		// its positive button within 20 s.
		DialogUser user = DialogUser.answerNext(20000, d -> DialogUser.click(d, DialogInterface.BUTTON_POSITIVE));
		// Empty arrays are what a cancelled request delivers.
		splash.onRequestPermissionsResult(0, new String[0], new int[0]); // as the system answers an interrupted request
		user.await();
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda hand back the intent it found.
		AppRun.waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
		assertEquals(MainTabActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
