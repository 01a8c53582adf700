// Stand-in for AMap location SDK's AMapLocationClientOption (no registry serves it): the stand-in
// client has one mode, so the option changes nothing.
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode { Hight_Accuracy }

	public void setLocationMode(AMapLocationMode mode) {
	}
}
