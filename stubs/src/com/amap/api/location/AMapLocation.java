// Stand-in for AMap location SDK's AMapLocation (no registry serves it): a plain Location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(String provider) {
		super(provider);
	}
}
