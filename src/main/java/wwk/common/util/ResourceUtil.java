/*
 * Resolves a string resource by name in the app's own package at run time; an unknown name yields
 * id 0, and getString then throws.
 */
package wwk.common.util;

import android.content.Context;

/**
 * Looks up the app's resources by name.
 */
public class ResourceUtil {

	private Context context;

	private ResourceUtil(Context context) {
		this.context = context;
	}

	public static ResourceUtil getResofR(Context context) {
		return new ResourceUtil(context);
	}

	public String getString(String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}
}
