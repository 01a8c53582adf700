// Test helper: does the host's part of a run: starts the replacement server, launches the app from
// its launcher activity as the system would, and lets its requests complete.
package wwk.read.it;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Static helpers the app tests share; the only state is the current server and the Application it
 * was started for.
 */
public class AppRun {
	private static StubServer server;
	private static Object serverApp;

	/** The replacement server of this test (a fresh one, from its data folder, on a free port); the app is pointed at it. */
	public static StubServer server() {
		// Each test gets a new Application instance, so this comparison starts exactly one server
		// per test and stops the previous one first.
		if (serverApp != RuntimeEnvironment.getApplication()) {
			if (server != null) server.stop();
			// Port 0 lets the server choose a free port; the data folder path is relative to the
			// working directory.
			server = StubServer.start(0, new File("stubs/server/data"));
			serverApp = RuntimeEnvironment.getApplication();
			// The address goes into a JVM-wide system property, so it holds for every later test
			// until the next server replaces it.
			System.setProperty("readit.server", "127.0.0.1:" + server.port());
		}
		return server;
	}

	/** Puts an article on this test's server (ids order the lists: a higher id is newer). */
	public static void addArticle(int id, int category, String title) {
		StubServer.Article a = new StubServer.Article();
		a.id = id;
		a.category = category;
		a.title = title;
		a.brief = "简介";
		a.date = "2023-01-01 10:00:00";
		server().articles.add(a);
	}

	/** Launches SplashActivity as the launcher does, grants what it asks, and follows it to the main screen. */
	public static MainTabActivity start() {
		// The server and its property must exist before the splash screen runs, since setup()
		// drives it through onCreate and onResume.
		server();
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		String[] asked = shadowOf(splash).getLastRequestedPermission() == null ? null
				: shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		if (asked != null) {
			shadowOf(splash).getNextStartedActivity(); // the system's permission dialog: the user grants
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			// Request code 0 is the one SysUtil.checkPermission requests with.
			splash.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		}
		Intent[] next = new Intent[1];
		// Polled with the main looper running, so the splash's timed steps come due; gives up
		// after 15 s of real time.
		waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
		MainTabActivity main = (MainTabActivity) follow(next[0]);
		idle(500);
		return main;
	}

	/** Taps a tab button of the main screen (R.id.home, category, search, personal, more); returns that tab's activity. */
	public static Activity tab(MainTabActivity main, int button) {
		main.findViewById(button).performClick();
		idle(300);
		return main.getCurrentActivity();
	}

	/** Starts the activity an intent names, as the system would, and puts it on top of the app's task. */
	public static Activity follow(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Set before building, so code the activity runs during setup() that asks
			// ActivityManager for tasks already finds itself on top.
			onTop(intent.getComponent());
			return Robolectric.buildActivity(c, intent).setup().visible().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** What ActivityManager reports as the app's running task: its top activity. */
	public static void onTop(ComponentName top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = top;
		task.topActivity = top;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper (with the clock) until the condition holds; background requests run meanwhile. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		// Each round runs 10 ms of the main looper's clock, then sleeps 10 ms of real time so
		// background threads progress; the condition is checked after each idle, so even a timeout
		// of 0 gets one check.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app run for a while (real time, and the same on its clock). */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is the real deadline, and the extra 5000 ms keeps waitUntil's own timeout
		// from firing before it.
		waitUntil(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	/** The first view with the id that is on the screen now (pages of a pager off the screen are not). */
	@SuppressWarnings("unchecked")
	public static <T extends View> T shown(View root, int id) {
		// Depth-first in child order, returning the first hit; groups that are not VISIBLE are not
		// entered, and a view clipped away fails getGlobalVisibleRect.
		if (root.getId() == id && root.getGlobalVisibleRect(new Rect())) return (T) root;
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = shown(g.getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Taps a row of a list, as a user does. */
	public static void clickRow(ListView list, int position) {
		// The child index is relative to the first visible row, so the row must be on screen, or
		// row is null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle(100);
	}

	/** A user's drag on a view, from its middle, by dy pixels (down when positive). */
	public static void drag(View v, int dy) {
		drag(v, 0, dy);
	}

	/** A user's drag on a view, from its middle, by dx pixels across (right when positive) and dy down. */
	public static void drag(View v, int dx, int dy) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// Events go to the root view, so parents may intercept the gesture as they would a real
		// finger.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle(100);
	}

	/** Texts of the visible TextViews with the given id under a view. */
	public static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		// A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && v.getId() == id) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
		}
	}

	/** Answers the login dialog that the tap opens, as a user does (username, password, OK). */
	public static void answerLogin(Runnable tap, String user, String password) throws InterruptedException {
		// Set before the tap, so the request the dialog sends is answered only after the click
		// step returns.
		answersAfterTheUiStep();
		// Armed before the tap, since the tap may open a modal dialog and wait inside it until it
		// is answered; the first EditText takes the user name, the second the password.
		DialogUser u = DialogUser.answerNext(20000, d -> {
			List<android.widget.EditText> e = DialogUser.editTexts(d);
			e.get(0).setText(user);
			e.get(1).setText(password);
			DialogUser.click(d, android.content.DialogInterface.BUTTON_POSITIVE);
		});
		tap.run();
		u.await();
	}

	/** Logs in through the login dialog that the tap opens and waits until the app is logged in. */
	public static void logIn(Runnable tap, String user, String password) throws InterruptedException {
		answerLogin(tap, user, password);
		// Done means the app's own login flag is set, not only that the dialog has closed.
		waitUntil(() -> wwk.read.it.data.AppData.instance().contextData.login, 20000);
	}

	/** The host draws no frames by itself: draws the activity's screen a while as the display would, so that settling views (a pager after a page change) move on. */
	public static void drawFrames(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// One bitmap sized to the decor view is reused; the view must already be laid out, since
		// createBitmap rejects a zero width or height.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 30; i++) {
			root.draw(new android.graphics.Canvas(b));
			idle(20);
		}
	}

	/** Logs in as a user does (Personal tab, its login button, the dialog answered); returns that tab once a toast (the server's answer) shows. */
	public static Activity login(MainTabActivity main, String name, String password) throws InterruptedException {
		Activity personal = tab(main, R.id.personal);
		ArrayList<View> found = new ArrayList<>();
		// Finds the login button by its text; if nothing matches, found.get(0) throws when the tap
		// runs.
		personal.getWindow().getDecorView().findViewsWithText(found, personal.getString(R.string.login), View.FIND_VIEWS_WITH_TEXT);
		// Counting toasts before the tap lets the wait require a new one.
		int toasts = ShadowToast.shownToastCount();
		answerLogin(() -> found.get(0).performClick(), name, password);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts, 20000);
		return personal;
	}

	/**
	 * For this test, a request (AsyncTask) starts after the main-thread step that sent it, so its answer comes after that
	 * step, as over a network. Without it a local answer can come before the sender keeps its engine
	 * (LoginController.httpEngine then stays set: "正在登录，请稍候..." for good).
	 */
	public static void answersAfterTheUiStep() {
		// Each task is first posted to the main looper and only then handed to the serial
		// executor, so it cannot start before the current main-thread message returns.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Handler(Looper.getMainLooper()).post(() -> AsyncTask.SERIAL_EXECUTOR.execute(r)));
	}

	/** The requests the step sends wait for their answers (a slow network); later ones go as answersAfterTheUiStep has them. Run the returned ones (on this thread) to let the answers come. */
	public static List<Runnable> holdRequests(Runnable step) {
		List<Runnable> held = new ArrayList<>();
		// Tasks sent during the step are only stored, not run, until the caller runs them.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		step.run();
		// Restored right after the step, so later requests go back to the deferred-on-main policy.
		answersAfterTheUiStep();
		return held;
	}

	/** The user turns the device: the system recreates the main screen and its tabs from their saved state; returns the new one. */
	public static MainTabActivity turn(MainTabActivity main) {
		// The shadow keeps the ActivityController in a field named controller, read here by
		// reflection; recreate() destroys this instance and builds a new one from its saved state.
		ActivityController<?> c = ReflectionHelpers.getField(Shadow.extract((Activity) main), "controller");
		c.recreate();
		idle(300);
		return (MainTabActivity) c.get();
	}
}
