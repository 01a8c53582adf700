/*
 * Holds the content to share and shows a bottom popup with a four-cell grid of share targets. A
 * tap sends the content through a WeChat or QQ controller, each created on first use with this
 * object as its callback. Results come back through onShareResponsed. That method shows a toast,
 * and for an article with a positive id it submits a share record and notifies responseInterface.
 * setShareFileds must be called before the user picks a target, because onItemClick reads those
 * fields.
 */
package wwk.read.it.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import wwk.common.block.BlockOInterface;
import wwk.common.widget.CustomDialog;
import wwk.read.it.R;
import wwk.read.it.data.AppData;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.TheApplication;

public class ShareController implements AdapterView.OnItemClickListener, ShareInterface
{
	public Activity activity;
	private String url;
	private String title;
	private String desc;
	private String thumbUrl;
	private int articleId;
	/**
	 * Null whenever no popup is showing; every dismissal path also clears it.
	 */
	private PopupWindow popupWindow;
	private WeiXinShareController weixinShareController;
	private QQShareController qqShareController;
	/**
	 * Called with true only after a successful share of an article with a positive id.
	 */
	public BlockOInterface responseInterface;
	/**
	 * Reused across calls until its activity is destroyed; the share fields stay set between uses.
	 */
	private static ShareController shareController;
	
	public static ShareController getInstance(Activity activity)
	{
		// A new one once the activity it was made for is destroyed, so that toasts and share
		// launches use a live activity.
		if ( shareController == null || shareController.activity.isDestroyed() )
		{
			shareController = new ShareController(activity);
		}
		return shareController;
	}
	
	private ShareController(Activity activity)
	{
	  this.activity = activity;
	}

	public WeiXinShareController getWeixinShareController(){
		return this.weixinShareController;
	}
	
	public void showShareView(ViewGroup topView)
	{
		Context context = topView.getContext();
		// The layout fills the popup with the grid pinned to its bottom, so a tap on the layout
		// above the grid dismisses the popup.
		RelativeLayout shareLayout = new RelativeLayout(context); 
		RelativeLayout.LayoutParams gridParams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				  RelativeLayout.LayoutParams.WRAP_CONTENT);
		gridParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		GridView shareGridView = new GridView(context);
		shareGridView.setLayoutParams(gridParams);
		shareGridView.setNumColumns(4);
		shareGridView.setVerticalSpacing(50);
		shareGridView.setGravity(Gravity.CENTER);
		shareGridView.setBackgroundColor(Color.WHITE);
		shareGridView.setPadding(20, 20, 20, 20);
		shareLayout.addView(shareGridView);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( ShareController.this.popupWindow != null )
				{
					ShareController.this.popupWindow.dismiss();
					ShareController.this.popupWindow = null;
				}
			}
		});
		
		ShareGridAdapter shareGridAdapter = new ShareGridAdapter(context);
		shareGridView.setAdapter(shareGridAdapter);
		shareGridView.setOnItemClickListener(this);
		
		this.popupWindow = new PopupWindow(context);
		this.popupWindow.setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
		this.popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A transparent background drawable is set so that outside touches and the back key can
		// dismiss the focusable popup.
		this.popupWindow.setBackgroundDrawable(
			new ColorDrawable(Color.argb(0, 0, 0, 0)));
		this.popupWindow.setClippingEnabled(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setAnimationStyle(R.style.PopupAnimation);
		this.popupWindow.setContentView(shareLayout);
		this.popupWindow.update();
		
		this.popupWindow.showAtLocation(topView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	public void setShareFileds(String url, String title,
		String desc, String thumbUrl, int articleId)
	{
		this.url = url;
		this.title = title;
		this.desc = desc;
		this.thumbUrl = thumbUrl;
		this.articleId = articleId;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) 
	{
		// Positions follow ShareGridAdapter's order: 0 WeChat chat, 1 WeChat friends, 2 QQ, 3
		// Qzone.
		if ( position == 0 || position == 1 )
		{
			if ( this.weixinShareController == null )
			{
			  this.weixinShareController = new WeiXinShareController(this.activity);
			  this.weixinShareController.shareInterface = this;
			}
			if ( this.weixinShareController.isSupport() )
			{
				this.weixinShareController.shareToFriends = (position == 1);
				this.weixinShareController.shareWebUrl(
   					this.url, this.title, this.desc, this.thumbUrl);
			}
			else {
				CustomDialog.showToast(this.activity, "没有安装微信或版本不支持分享");
			}
		}
		else if ( position == 2 || position == 3 )
		{
			if ( this.qqShareController == null )
			{
				this.qqShareController = new QQShareController(this.activity);
				this.qqShareController.shareInterface = this;
			}
			if ( this.qqShareController.isSupport() )
			{
			  this.qqShareController.shareToFriends = (position == 3);
			  // A false result here means Qzone was chosen without a thumbnail URL.
			  if ( !this.qqShareController.shareWebUrl(
					this.url, this.title, this.desc, this.thumbUrl) )
			  {
				CustomDialog.showToast(this.activity, "QQ空间只支持图文分享");
			  }
			}
			else
			{
			  CustomDialog.showToast(activity, "没有安装QQ或版本不支持分享");
			}
		}
		
		// The popup closes after any cell is tapped, whether or not the share started.
		if ( this.popupWindow != null )
		{
	      this.popupWindow.dismiss();
	      this.popupWindow = null;
		}
	}
	
	@Override
	public void onShareResponsed(boolean result, String shareWay, 
			int errorCode, String errorMessage) 
	{
		if ( result )
		{
	        String msg = "分享完成";
	        // On success, a non-null errorMessage replaces the default text; QQ always passes null
	        // here.
	        if ( errorMessage != null ) msg = errorMessage;
	        CustomDialog.showToast(this.activity, msg);
	        if ( this.articleId > 0 )
	        {
	         TheApplication theApp = (TheApplication)this.activity.getApplication();
	         // Stays 0 when no user is logged in, so the share is still submitted without a user.
	         int userId = 0;
	         AppData appData = theApp.appData;
	         if ( appData.contextData.login )
	         {
		         userId = appData.contextData.userId;
	         }
		     RequestManager.submitShare(theApp, appData, 
		    		 userId, this.articleId, shareWay, null);
		     if ( this.responseInterface != null )
		         this.responseInterface.onBlockCallBack(true);
	        }
		}
		else
		{ 
			// For example, errorCode 5 with no message shows "分享出错了 5"; a message, when present,
			// replaces this text.
			String msg = "分享出错了 " + String.valueOf(errorCode);
			if ( errorMessage != null ) msg = errorMessage;
		    CustomDialog.showToast(this.activity, msg);
		}
	}
}
