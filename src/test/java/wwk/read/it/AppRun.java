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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class AppRun {
	public static StubServer server;

	/** Starts the replacement server once per run, on a free port, and points the app at it. */
	public static StubServer server() {
		if (server == null) {
			server = StubServer.start(0, new File("stubs/server/data"));
			System.setProperty("readit.server", "127.0.0.1:" + server.port());
		}
		return server;
	}

	/** Launches SplashActivity as the launcher does, grants what it asks, and follows it to the main screen. */
	public static MainTabActivity start() {
		server();
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		String[] asked = shadowOf(splash).getLastRequestedPermission() == null ? null
				: shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		if (asked != null) {
			shadowOf(splash).getNextStartedActivity(); // the system's permission dialog: the user grants
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
			splash.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_GRANTED });
		}
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
		MainTabActivity main = (MainTabActivity) follow(next[0]);
		idle(500);
		return main;
	}

	/** Starts the activity an intent names, as the system would, and puts it on top of the app's task. */
	public static Activity follow(Intent intent) {
		try {
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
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
		waitUntil(() -> System.currentTimeMillis() > end, ms + 5000);
	}

	/** Texts of the visible TextViews with the given id under a view. */
	public static List<String> texts(View root, int id) {
		List<String> out = new ArrayList<>();
		collect(root, id, out);
		return out;
	}

	private static void collect(View v, int id, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && v.getId() == id) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), id, out);
		}
	}
}
