package wwk.common.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.UUID;

/**
 * The public fields are filled from Build on construction; deviceId stays null until setDeviceId
 * is called.
 */
public class DeviceInfo {

    public DeviceInfo(Context context) {
    }

    public void setDeviceId(Context context) {
        deviceId = getAndroidUUID(context);
    }

    /**
     * get the device mac
     *
     * @param context  context
     * @return
     */
    private static String getWifiMacAddress(Context context) {
        // do/while(false) lets break jump straight to the return.
        String deviceId = null;
        WifiManager mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        do {
            if (null == mWifiManager) {
                break;
            }
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if(null != wifiInfo) {
                deviceId = wifiInfo.getMacAddress();
                // From Android 6 on every app is given this one placeholder instead of the MAC.
                if ("02:00:00:00:00:00".equals(deviceId)) {
                    deviceId = null;
                }
            }

        } while (false);

        return deviceId;
    }

    private static final String CONFIG_ANDROID_UUID = "AndroidUUID";

    // Stored id, else hashed device id, else hashed wifi mac, else a random UUID; the result is persisted
    private static String getAndroidUUID(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String ret = preferences.getString(CONFIG_ANDROID_UUID, null);

        // Once a value is stored it is returned unchanged on later calls, whatever the sources
        // would now give.
        if (ret == null || ret.length() == 0) {
            TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonymanager != null) {
                // The telephony id is read only when READ_PHONE_STATE is granted; otherwise the
                // wifi MAC is tried next. From Android 10 on the call is refused to a normal app
                // even then, with a SecurityException, and the wifi MAC is tried next too.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        ret = telephonymanager.getDeviceId();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                // Only the MD5 of a hardware identifier is ever stored.
                if(ret != null && ret.length() > 0)
                    ret = StringUtil.md5(ret);
            }
            if (ret == null || ret.length() == 0) {
                ret = getWifiMacAddress(context);
                if(ret != null && ret.length() > 0)
                    ret = StringUtil.md5(ret);
            }
            if (ret == null || ret.length() == 0) {
                // A random UUID is the last resort; it is lost only if the app's preferences are
                // cleared.
                ret = UUID.randomUUID().toString();
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CONFIG_ANDROID_UUID, ret);
            // commit writes synchronously, so the id is saved before this method returns.
            editor.commit();
        }

        return ret;
    }


    public String deviceOS = "android";
    public String deviceSDKVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
    public String deviceOSVersion = android.os.Build.VERSION.RELEASE;
    /**
     * Holds the build fingerprint, not the model name.
     */
    public String deviceModel = Build.FINGERPRINT;
    public String deviceName = "";
    public String deviceId;
}
