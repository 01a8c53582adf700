// Stand-in for Baidu ads' AdViewListener (no registry serves it).
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
	void onAdReady(AdView adView);

	void onAdSwitch();

	void onAdShow(JSONObject info);

	void onAdFailed(String reason);

	void onAdClick(JSONObject info);

	void onAdClose(JSONObject info);
}
