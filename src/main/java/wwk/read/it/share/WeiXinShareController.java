/*
 * Shares a web page link to WeChat through the WeChat open SDK and reports the outcome to
 * shareInterface. The constructor reads the app id from application meta-data and registers it.
 * shareWebUrl builds a webpage message with an optional cached thumbnail, and sendWXMediaMessage
 * picks the scene from shareToFriends. onResp takes an SDK response from its caller and turns its
 * error code into a success flag and a reason.
 */
package wwk.read.it.share;

import android.app.Activity;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import wwk.common.image.ImageFactory;
import wwk.common.util.SysUtil;

public class WeiXinShareController {
	/**
	 * Read at send time: true sends to the timeline scene, false to a single chat.
	 */
	public boolean shareToFriends;
	public ShareInterface shareInterface;
	private IWXAPI api;

	public WeiXinShareController(Activity activity) {
		String appId = SysUtil.getApplicationMetaData(activity, "WeixinShare_APP_ID");
		api = WXAPIFactory.createWXAPI(activity, appId);
		api.registerApp(appId);
	}

	/**
	 * True only when the WeChat app is installed and reports an API level above zero.
	 */
	public boolean isSupport() {
		return api.isWXAppInstalled() && api.getWXAppSupportAPI() > 0;
	}

	public void shareWebUrl(String url, String title, String detail, String imageUrl) {
		WXWebpageObject webApp = new WXWebpageObject();
		webApp.webpageUrl = url;

		byte[] thumbData = null;
		// The thumbnail comes only from ImageLoader's disk cache; an empty or uncached URL shares
		// with no image.
		if (imageUrl != null && imageUrl.length() > 0) {
			File file = ImageLoader.getInstance().getDiskCache().get(imageUrl);
			if (file != null && file.exists()) {
				thumbData = ImageFactory.readBmpBytes(file.getAbsolutePath(), 60, 32);
				// The limit is 32 * 1024 = 32768 bytes.
				if (thumbData != null && thumbData.length > 32 * 1024) { // 缩略图过大，不要了
					thumbData = null;
				}
			}
		}

		WXMediaMessage msg = new WXMediaMessage(webApp);
		msg.title = title;
		msg.description = detail;
		msg.thumbData = thumbData;

		sendWXMediaMessage(msg);
	}

	private void sendWXMediaMessage(WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds, as a string, tags the request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		if (shareToFriends)
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		else
			req.scene = SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	public void onResp(BaseResp resp) {
		// Success reports code 0 with a null reason; any other code is logged and reported only if
		// a listener is set.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			if (shareInterface != null)
				shareInterface.onShareResponsed(true, "WeiXin", 0, null);
		} else {
			Log.i("resp.err", resp.errCode + " " + resp.errStr);
			if (shareInterface != null) {
				String reason = "分享出错了";
				// Known codes append the code and the constant name to the failure text, and
				// unknown codes append only the number. User cancel replaces the text with a
				// cancel message.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					reason += " " + resp.errCode + " ERR_AUTH_DENIED";
					break;
				case BaseResp.ErrCode.ERR_COMM:
					reason += " " + resp.errCode + " ERR_COMM";
					break;
				case BaseResp.ErrCode.ERR_SENT_FAILED:
					reason += " " + resp.errCode + " ERR_SENT_FAILED";
					break;
				case BaseResp.ErrCode.ERR_UNSUPPORT:
					reason += " " + resp.errCode + " ERR_UNSUPPORT";
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					reason = "分享已取消";
					break;
				default:
					reason += " " + resp.errCode;
					break;
				}
				shareInterface.onShareResponsed(false, "WeiXin", resp.errCode, reason);
			}
		}
	}
}
