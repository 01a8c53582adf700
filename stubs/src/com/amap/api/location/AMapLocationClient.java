// Stand-in for AMap location SDK's AMapLocationClient (no registry serves it): once started, it
// reports one position to the listener on the main thread. The position comes from the system
// properties amap.latitude and amap.longitude (default 39.9087, 116.3975); a non-zero
// amap.errorCode (as the SDK's, e.g. 12: no location permission) reports a failed fix instead.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			AMapLocation location = new AMapLocation("lbs");
			location.setErrorCode(Integer.parseInt(System.getProperty("amap.errorCode", "0")));
			if (location.getErrorCode() == 0) {
				location.setLatitude(Double.parseDouble(System.getProperty("amap.latitude", "39.9087")));
				location.setLongitude(Double.parseDouble(System.getProperty("amap.longitude", "116.3975")));
			}
			location.setTime(System.currentTimeMillis());
			if (listener != null)
				listener.onLocationChanged(location);
		}
	};

	public AMapLocationClient(Context context) {
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
	}

	public void startLocation() {
		// Posts one report and no more, while the SDK by default keeps locating and calling the
		// listener at the option's interval until stopLocation.
		handler.post(report);
	}

	public void stopLocation() {
		handler.removeCallbacks(report);
	}

	public void onDestroy() {
		handler.removeCallbacks(report);
		listener = null;
	}
}
