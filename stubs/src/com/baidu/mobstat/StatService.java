// Stand-in for Baidu analytics' StatService (no registry serves it): records nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onPageStart(Context context, String pageName) {
	}

	public static void onPageEnd(Context context, String pageName) {
	}
}
