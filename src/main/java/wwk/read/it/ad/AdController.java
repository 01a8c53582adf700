/*
 * Keeps one lazily created instance that adds a bottom banner ad to an activity and, when the
 * server settings allow, a small overlay button that opens PointsActivity. showBanner picks a
 * banner builder from the server-configured bannerType and adds the view only when that builder
 * returns one. The first nonzero banner height is stored in the static bannerHeight. The Baidu ad
 * listener adds the button through the Handler, and addBannerButton sizes the button from
 * bannerHeight, so the button's size depends on a banner layout pass having run first.
 */
package wwk.read.it.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import wwk.common.util.LayoutUtil;
import wwk.common.util.SysUtil;
import wwk.read.it.PointsActivity;
import wwk.read.it.R;
import wwk.read.it.engine.TheApplication;

public class AdController {
	/**
	 * Stays 0 until a banner is first laid out with a nonzero height; it is shared by every
	 * activity and later calls skip measuring once it is set.
	 */
	public static int bannerHeight = 0;
	private static AdController instance = null;
	
	private WeakReference<TheApplication> theAppRef;
	private boolean isYoumiConfigInited = false;
	/**
	 * Read at click time, so changing it also affects buttons that have already been added.
	 */
	public boolean removeButtonEnable = true;
	
	private AdController() {}
	
	public static AdController instance(){
		if(instance==null){
			instance = new AdController();
		}
		return instance;
	}
	
	public void setTheApplication(TheApplication theApp){
		theAppRef = new WeakReference<TheApplication>(theApp);
	}
 
	public void initYoumiWallConfig(Context context){
		if(!isYoumiConfigInited){
			isYoumiConfigInited = true;
		}
	}

	public void registerOfferWall(Context context){
	}
	
	public void unregisterOfferWall(Context context){
	}

	public void initSpotAd(Activity activity){
		TheApplication the = (TheApplication)activity.getApplication();
		SysUtil.getApplicationMetaData(the, "DomobAD_PublisherID");
		SysUtil.getApplicationMetaData(the, "DomobAD_SpotID");
	}
	
	public void showSpot(Context context){
	}

	/**
	 * Returns without adding anything if the activity already holds a view with viewId, so
	 * repeated calls never stack banners, or if bannerBottomMargin is zero or negative.
	 */
	public void showBanner(final Activity activity, final int viewId, final int bannerBottomMargin){
		if(activity.findViewById(viewId)!=null)
			return;
		if(bannerBottomMargin<=0)
			return;
		
		TheApplication the = (TheApplication)activity.getApplication();
		// The button id is viewId+1, for example 1000 gives 1001, and the caller must keep that id
		// free; 0 means no button is made.
		final int removeButtonViewId = 
				(the.appData.serverSetting.costAdExpirePerMonth>0 
					&& the.appData.serverSetting.showAdRemoveGuide) ? viewId+1 : 0;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // Layout params are in pixels, so the banner sits bannerBottomMargin pixels above the
        // bottom of the content area.
        lp.bottomMargin = bannerBottomMargin;

        String bannerType = the.appData.serverSetting.bannerType;
        // A null type becomes empty, matches neither branch, and leaves adView null so nothing is
        // added.
        bannerType = bannerType==null ? "" : bannerType;
    	View adView = null;

        if("baidu".equals(bannerType))
        	adView = getBaiduBannerView(activity, removeButtonViewId, bannerBottomMargin);
        else if("domob".equals(bannerType))
        	adView = getDomobBannerView(activity, removeButtonViewId, bannerBottomMargin);
        
        if( adView != null ){
        	adView.setId( viewId );
            activity.addContentView(adView, lp);
            
            // The listener fires on each layout pass until the banner reports a height above 0,
            // then stores it and removes itself.
            if(bannerHeight<=0){
            	final View bannerView = adView;
	            adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						int height = bannerView.getHeight();
						if( height > 0 ){
							bannerHeight = height;
							// removeOnGlobalLayoutListener exists from API 16; older releases only
							// have the removeGlobalOnLayoutListener name.
							if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN)
								 bannerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							else
			                    bannerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
            }
        }
	}
	
	private View getDomobBannerView(Activity activity, int removeButtonViewId, int bannerBottomMargin){
		SysUtil.getApplicationMetaData(activity, "DomobAD_PublisherID");
		SysUtil.getApplicationMetaData(activity, "DomobAD_BannerID");
		return null;
	}
	
	/**
	 * The banner stays INVISIBLE, which still takes layout space so its height can be measured,
	 * until onAdShow makes it visible.
	 */
	private View getBaiduBannerView(final Activity activity, final int removeButtonViewId, final int bannerBottomMargin){
		String baiduPID = SysUtil.getApplicationMetaData(activity, "BaiduMobAd_BANNER_ID");
		
		final AdView adView = new AdView(activity, baiduPID);
		adView.setVisibility(View.INVISIBLE); // 不可见
		adView.setListener(new AdViewListener() {
			@Override
			public void onAdReady(AdView adView) {
				Log.w("", "onAdReady " + adView);
			}

			@Override
			public void onAdSwitch() {
				Log.w("", "onAdSwitch");
			}

			@Override
			public void onAdShow(JSONObject info) {
				Log.w("", "onAdShow " + info.toString());
				adView.setVisibility(View.VISIBLE);
				
				// The first shown ad posts a message so the Handler creates the button; later
				// shows only make the existing button visible again.
				if(removeButtonViewId>0){
					View button = activity.findViewById(removeButtonViewId);
					if(button==null){
						Message msg = new Message();
						msg.what = 0;
						// arg1 carries the button id, arg2 the banner margin and obj the activity;
						// handleMessage unpacks them in this order.
						msg.arg1 = removeButtonViewId;
						msg.arg2 = bannerBottomMargin;
						msg.obj = activity;
						handler.sendMessage(msg);
					} else
						button.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAdFailed(String reason) {
				Log.w("", "onAdFailed " + reason);

				// A failed ad only hides the button; the banner view keeps its current visibility.
				if(removeButtonViewId>0){
					View button = activity.findViewById(removeButtonViewId);
					if(button!=null)
						button.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAdClick(JSONObject info) {
				
			}

			@Override
			public void onAdClose(JSONObject info) {
				Log.w("", "onAdClose");
			}
		});
		
		return adView;
	}

	/**
	 * Created without a Looper argument, so it is bound to the Looper of the thread that first
	 * calls instance().
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				Activity activity = (Activity)msg.obj;
				int removeButtonViewId = msg.arg1;
				int bannerBottomMargin = msg.arg2;
				addBannerButton(activity, removeButtonViewId, bannerBottomMargin);
		    }
		}
	};
	
	private void addBannerButton(final Activity activity, int removeButtonViewId, int bannerBottomMargin){
		// Guards against a second onAdShow arriving before the first message was handled.
		if(activity.findViewById(removeButtonViewId)!=null)
			return;
		int h = bannerHeight;
		int sp = LayoutUtil.px2sp(activity, h);
		// Example: bannerHeight 200 px gives margin 50 and w = 200 - 2*50 = 100, a 100x100 square
		// placed 50 px above the banner's bottom edge, so it is centred on the banner's height.
		int margin = h / 4;
		// sp/6 is integer division before widening to float, so the font size is a whole number of
		// sp.
		float fontSize = sp/6;
		int w = h-margin*2;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, w);
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        lp.leftMargin = 5;
        lp.bottomMargin = bannerBottomMargin + margin;
        
        TextView button = new TextView(activity);
        button.setText(R.string.remove_ad);
        button.setTextColor(Color.WHITE);
        button.setTextSize(fontSize);
        button.setPadding(1, 1, 1, 1);
        button.setBackgroundColor(0xAA000000);
        button.setAlpha(0.5f);
        button.setGravity(Gravity.CENTER);
        button.setId(removeButtonViewId);
        
        activity.addContentView(button, lp);
        
        // Made only from onAdShow, so a banner has arrived and the button shows with it.
        button.setVisibility(View.VISIBLE); //banner请求到才显示
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Checked on every click, so clearing the flag disables existing buttons without
            	// removing them.
            	if(AdController.this.removeButtonEnable){
	                Intent intent = new Intent(activity, PointsActivity.class);
	                activity.startActivity(intent);
            	}
            }
        });
	}
	
}
