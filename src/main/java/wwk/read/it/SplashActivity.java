/*
 * Shows a splash image with a spinner and starts the Baidu push service. Once the phone-state
 * permission is held or refused, it runs the startup flow: read the device id, reset login state,
 * try auto-login or else start background syncs, and request the shared configuration.
 * flowContinue runs from onCreate only when SysUtil.checkPermission returns true; otherwise it
 * runs from onRequestPermissionsResult for request code 0. The jump to MainTabActivity is guarded
 * by goneMain. It happens at once if a saved serverSetting.json exists, and otherwise only after
 * the config response arrives. Response bytes are handed to the application before that deferred
 * jump is posted to the main thread.
 */
package wwk.read.it;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.baidu.android.pushservice.PushManager;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.util.FileUtil;
import wwk.common.util.LayoutUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.engine.LoginController;
import wwk.read.it.engine.OfferManager;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class SplashActivity extends Activity 
{
	//布局
	private FrameLayout frameLayout;

	/**
	 * True when no saved serverSetting.json exists, so going to the main screen waits for the
	 * config response.
	 */
	private boolean waitConfig;
	
	/**
	 * Static, so it outlives this instance. onCreate resets it, and goMain sets it to block a
	 * second start of the main screen.
	 */
	private static boolean goneMain = false;
	
	private LoginController loginController; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        SysUtil.setFullScreen(this); 
         
        frameLayout = LayoutUtil.getFrameLayout(this);
		this.setContentView(frameLayout);
		
		//启动图
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.splash);
		frameLayout.addView(imageView);
		
		DisplayMetrics displayMetrics = SysUtil.getDisplayMetrics(this);
		
		int screenHeight = displayMetrics.heightPixels;
		
		int spinnerSize = LayoutUtil.dip2px(this, 25);
		//进度条位于底部居中
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
		layoutParams.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// The bottom margin is a quarter of the screen height plus 50 raw pixels. For example, a
		// 1920 px tall screen gives 480 + 50 = 530 px.
		layoutParams.bottomMargin = screenHeight/4 + 50;
		ProgressBar progressBar = new ProgressBar(this);
		frameLayout.addView(progressBar, layoutParams);
		
		//有无配置文件
		String path = FileUtil.getFilePathNameInFilesDir("serverSetting.json");
		boolean isSettingFile = FileUtil.isFileExists(path);
		waitConfig = !isSettingFile;
		
		// The reset is needed because the static flag could still be true from an earlier splash
		// in the same process, which would make goMain do nothing.
		goneMain = false;
		
		SkinManager.setDisplayMetrics(SysUtil.getDisplayMetrics(this));
		
		initBaiduPush();
		
		// When this check fails, the flow resumes from onRequestPermissionsResult instead.
		if (SysUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE))
		{
			flowContinue(true);
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 0:

			// Counted as granted only when exactly one result comes back and it is
			// PERMISSION_GRANTED.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				flowContinue(true);
			}
			else
			{
				// On denial where a rationale may be shown, the flow goes on only if the
				// permission is now held; otherwise nothing more happens in this branch.
				boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
				if (showRationale)
				{
					boolean checkPermission = SysUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE);
					if (checkPermission)
					{
						flowContinue(true);
					}
				}
				else
				{
					// With no rationale to show, the user is told to grant access in settings, and
					// startup continues without reading the device id.
					CustomDialog.showAlertDialogWithBlock(this, "请到设置/权限管理中允许获取设备信息以帮助用户保存阅读状态");
					
					flowContinue(false);
				}
			}
			
			break;
		}
	}
	
	
    private void flowContinue(boolean getIMEI)
    {
    	TheApplication theApplication = (TheApplication)this.getApplication();
    	
		if (getIMEI)
		{
			// Reading the device id is why this step depends on the phone-state permission.
			theApplication.appData.deviceInfo.setDeviceId(this);
			
			String imei = theApplication.appData.deviceInfo.deviceId;
			Log.i("deviceId", imei);
		}
		
		//先去主界面
		checkGoMain();
		
		// Reset on every startup, together with the login and authority fields below, so the later
		// steps start from a logged-out state.
		theApplication.unupdatedNewestSoftVersion = 0.0f;
	
		//默认状态
		theApplication.appData.contextData.login = false;
		
		theApplication.appData.contextData.authority = 0;
		
		//请求
		if (loginController == null)
		{
			loginController = new LoginController(theApplication,
					theApplication.appData, theApplication.sqliteUtil);
		}
	
		// When checkAutoLogin returns false, read-count submission and offer sync are started here
		// instead.
		boolean isAutoLogin = loginController.checkAutoLogin();
	
		if(!isAutoLogin)
		{
			//请求提交阅读次数
			RequestManager.checkSubmitReadTimes(theApplication,
					theApplication.appData, theApplication.sqliteUtil);
			
			//请求活动
			OfferManager.synOffer(theApplication, theApplication.appData);
		}
		
		//请求公共配置项
		HttpResponseInterface delegate = new HttpResponseInterface()
		{
			@Override
			public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData responseData)
			{
				// A null body skips only the config processing, so a failed request still allows
				// the deferred jump below.
				byte[] jsingData = responseData.bytes;
				
				if(jsingData != null)
				{
					TheApplication theApplication = (TheApplication)getApplication();
					theApplication.processConfigData(jsingData);
				}
				
				if (!goneMain)
				{
					// Only the no-saved-config case waits here. With a saved config, goMain has
					// already run through checkGoMain.
					if (waitConfig)
					{
						// Posted to the main looper, so startActivity and finish run on the UI
						// thread whichever thread delivers the response.
						Handler handler = new Handler(getMainLooper());

						handler.post(new Runnable() {
							@Override
							public void run() {
								goMain();
							}
						});
					}
				}
			}
		};
			
		// The delegate fires later. By then the checkGoMain call above may already have left this
		// screen.
		RequestManager.requestConfigData(theApplication, theApplication.appData, delegate);
    }
    
    private void showSplashAd(View adParent)
    {

		SysUtil.getApplicationMetaData(this, "DomobAD_PublisherID");
		SysUtil.getApplicationMetaData(this, "DomobAD_SplashID");

		
       
    }
	
	/**
	 * 去主界面
	 */
	private void goMain()
	{
		// Stops a second caller, such as checkGoMain followed by the config callback, from
		// starting the main screen twice.
		if (goneMain)
		{
			return;
		}
		
		goneMain = true;
		//去主界面
		Intent intent = new Intent(this, MainTabActivity.class);
		startActivity(intent);
		
		// Finishing means back from the main screen does not return to the splash.
		finish();
	}
	
	private void checkGoMain()
	{
		if (!goneMain)
		{
			if (!waitConfig)
			{
				goMain();
			}
		}
	}
	
	//初始化百度推送
	private void initBaiduPush() 
	{
		// The key is read from the manifest meta-data entry "BaiduPush_APIKey".
		String apikey = SysUtil.getApplicationMetaData(this, "BaiduPush_APIKey");
		
		// 以apikey的方式登录
        PushManager.startWork(getApplicationContext(), 
                0,  
                apikey);
	}
}
