// Stand-in for Baidu push's PushManager (no registry serves it). startWork binds at once: it sends
// the app's PushMessageReceiver the bind broadcast (extras in PushMessageReceiver), with a channel
// id derived from the api key and the device.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.MODEL;
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("error_code", 0);
		intent.putExtra("app_id", apiKey);
		intent.putExtra("user_id", device);
		intent.putExtra("channel_id", UUID.nameUUIDFromBytes((apiKey + "/" + device).getBytes()).toString());
		context.sendBroadcast(intent);
	}
}
