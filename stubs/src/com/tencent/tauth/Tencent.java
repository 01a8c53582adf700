// Stand-in for Tencent QQ SDK's Tencent (no registry serves it): no QQ app is there, so every
// share reports an error to its listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "没有安装QQ"));
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onError(new UiError(-1, "没有安装QQ"));
	}
}
