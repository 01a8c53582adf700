/*
 * Shares a web link to QQ chat or Qzone through the Tencent SDK, with shareToFriends choosing
 * Qzone. The controller is its own SDK listener and passes completion and errors on to
 * shareInterface. The app id comes from the manifest meta-data key "QQShare_APP_ID".
 */
package wwk.read.it.share;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import wwk.common.util.SysUtil;
import wwk.read.it.R;

public class QQShareController implements IUiListener
{
	private Activity context;
	private Tencent tencent;
	public boolean shareToFriends;
	public ShareInterface shareInterface;
	
	public QQShareController(Activity activity)
	{
		this.context = activity;
		String appId = SysUtil.
				getApplicationMetaData(context, "QQShare_APP_ID");
		tencent = Tencent.createInstance(appId, 
				context.getApplicationContext());
	}
	
	// Returns false when sharing to Qzone without an image
	public boolean shareWebUrl(String url, String title,
			String desc, String imageUrl)
	{
		boolean result = false;
		Bundle bundle = new Bundle();
		bundle.putString("targetUrl", url);
		bundle.putString("title",title);
		if ( desc == null ) desc = "";
		bundle.putString("summary", desc);
		bundle.putString("appName", 
			context.getString(R.string.app_name));
		if ( this.shareToFriends )
		{
			// Qzone expects a list of image URLs. Without an image the share is still launched,
			// but the method returns false so that the caller can warn the user.
			if ( imageUrl != null && imageUrl.length() > 0 )
			{
			  ArrayList<String> imageUrls = new ArrayList<String>();
			  imageUrls.add(imageUrl);
			  bundle.putStringArrayList("imageUrl", imageUrls);
			  result = true;
			}
			bundle.putInt("req_type", 1);
			this.tencent.shareToQzone(context, bundle, this);
		}
		else 
		{
			// For QQ chat the image is optional, and the method always returns true.
			if ( imageUrl != null && imageUrl.length() > 0 )
			{
			  bundle.putString("imageUrl", imageUrl);
			}
			bundle.putInt("req_type", 1);
			this.tencent.shareToQQ(context, bundle, this);
			result = true;
		}
		return result;
	}

	@Override
	public void onCancel() {
		Log.i(QQShareController.class.getSimpleName(), "onCancel");
	}

	@Override
	public void onComplete(Object response) {
		Log.i(QQShareController.class.getSimpleName(), "onComplete");
		if ( this.shareInterface != null )
		{
			// QQ reports no message or code on success, so the receiver shows its default text.
			this.shareInterface.onShareResponsed(true, "QQ", 0, null);
		}
	}

	@Override
	public void onError(UiError uiError) {
		Log.i(QQShareController.class.getSimpleName(), "onError");
		if ( this.shareInterface != null )
		{
			this.shareInterface.onShareResponsed(false, "QQ", 
					uiError.errorCode, uiError.errorMessage);
		}
	}
	
	public boolean isSupport()
	{
		// Support is reported unconditionally.
		return true;
	}
	
}
