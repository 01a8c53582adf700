// Stand-in for AMap location SDK's AMapLocation (no registry serves it): a plain Location with the
// SDK's error code (0: a good fix).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private int errorCode;

	public AMapLocation(String provider) {
		super(provider);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
