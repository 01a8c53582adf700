/*
 * Static helpers for window setup, runtime permissions, manifest meta-data and version, process
 * and task checks, activity transition animations and the soft keyboard. Each call works only on
 * the context or activity passed in and keeps no state between calls.
 */
package wwk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * 系统工具库
 *
 */
public final class SysUtil {

	public static void setFullScreen(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Must come before setContentView.
	 */
	public static void setNoTitle(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * When the permission is not held, requests it with request code 0 and returns false.
	 */
	public static boolean checkPermission(Activity activity, String permission) {
		// Below API 23 permissions are granted at install, so the check returns true before
		// reaching checkSelfPermission, which older platforms lack.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// The answer arrives later in onRequestPermissionsResult with request code 0; the false
		// return tells the caller to wait for it.
		activity.requestPermissions(new String[] { permission }, 0);
		return false;
	}

	/**
	 * The application meta-data value as a string (numbers too), or null when absent.
	 */
	public static String getApplicationMetaData(Context context, String name) {
		Object value = getMetaData(context, name);
		return value == null ? null : value.toString();
	}

	public static int getApplicationMetaDataInt(Context context, String name, int defValue) {
		Object value = getMetaData(context, name);
		// Only an Integer value counts; a value stored as a string, float or boolean gives
		// defValue.
		return value instanceof Integer ? (Integer) value : defValue;
	}

	private static Object getMetaData(Context context, String name) {
		try {
			// metaData is null when the application declares none, so the lookup on it is guarded.
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.get(name);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup is printed and treated like an absent key.
			e.printStackTrace();
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The version name as a number, 0 when it is not one.
	 */
	public static float getVersion(Context context) {
		try {
			// A null version name makes parseFloat throw, and so does text like "1.2.3", so both
			// give 0; "2.5" gives 2.5f.
			return Float.parseFloat(getVersionName(context));
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(context.getPackageName())) {
					// The first process named like the package decides, and it counts only at
					// IMPORTANCE_FOREGROUND, so a visible but unfocused app gives false.
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	/**
	 * Whether a task of the package is alive.
	 */
	public static boolean isAppRunning(Context context, String packageName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at up to 100 tasks and matches on each task's base activity package.
		for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(100)) {
			if (packageName.equals(task.baseActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Call right after starting an activity.
	 */
	public static void runPresentAnimation(Activity activity) {
		// The id is looked up by name; with no such anim resource it is 0, which means no
		// animation.
		activity.overridePendingTransition(getAnimId(activity, "push_left_in"), 0);
	}

	/**
	 * Call right after finish().
	 */
	public static void runDismissAnimation(Activity activity) {
		activity.overridePendingTransition(0, getAnimId(activity, "push_right_out"));
	}

	private static int getAnimId(Context context, String name) {
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to hide the keyboard from, so nothing
		// happens.
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
