/*
 * Keeps every HttpEngine it creates in a list so they can be cancelled together or pruned once
 * finished, and offers a static check for network access. Engines leave the list only through
 * cancelAll or removeUnrunning.
 */
package wwk.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpEngineManager {

	List<HttpEngine> engineList;

	public HttpEngineManager() {
		engineList = new ArrayList<>(0);
	}

	public void cancelAll() {
		for (HttpEngine httpEngine : engineList) {
			httpEngine.cancel();
		}

		engineList.clear();
	}

	/**
	 * Engines count as finished when isRunning is false, which also removes engines created here
	 * but not yet requested.
	 */
	public void removeUnrunning() {
		Iterator<HttpEngine> it = engineList.iterator();
		while (it.hasNext()) {
			HttpEngine httpEngine = it.next();
			if (!httpEngine.isRunning()) {
				it.remove();
			}
		}
	}

	public HttpEngine createHttpEngine(String url,
			HttpResponseInterface httpResponseInterface, int tag) {
		HttpEngine httpEngine = new HttpEngine(httpResponseInterface, tag);
		httpEngine.setUrl(url);

		engineList.add(httpEngine);
		return httpEngine;
	}

	/**
	 * Uses the active network's isAvailable when there is one; otherwise it prints each network's
	 * state and type and returns true on the first CONNECTED one.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {

			return false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			} else {
				NetworkInfo[] allNetworkInfo = connectivity.getAllNetworkInfo();
				if (allNetworkInfo != null) {
					for (int i = 0; i < allNetworkInfo.length; i++) {

						System.out.println(i + "===状态==="+ allNetworkInfo[i].getState());
						System.out.println(i + "===类型==="+ allNetworkInfo[i].getTypeName());
						if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
}
