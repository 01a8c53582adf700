/*
 * One shared instance holds device info, context data and server settings; initDatas creates and
 * loads each of them only while it is still null.
 */
package wwk.read.it.data;

import android.content.Context;

import wwk.common.util.DeviceInfo;

public class AppData {

	private static AppData appData;

	/// 生成单一实例
	public static AppData instance() {
		if (appData==null){
			appData = new AppData();
		}
		return appData;
	}
	private AppData() {}

	public DeviceInfo deviceInfo;
	public ServerSetting serverSetting;
	public ContextData contextData;
	
	public void initDatas(Context context){
		if (deviceInfo==null)
			deviceInfo = new DeviceInfo(context);
		if (this.contextData==null){
			this.contextData = new ContextData();
			this.contextData.load(context);
		}
		if (this.serverSetting==null) {
			serverSetting = new ServerSetting();
			serverSetting.load(context);
		}
		// Runs on every call after loading, so both ad switches from server settings are forced
		// off whenever context data disables ads.
		if (!this.contextData.isShowAd()) {
			serverSetting.showAdBanner = false;
			serverSetting.showAdSpot = false;
		}
	}

}
