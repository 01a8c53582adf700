/*
 * Hosts five tab activities (home, category, search, personal, more) in a TabHost that a
 * RadioGroup switches, and handles app-wide messages through a Handler registered with
 * NotificationCenter. Those messages drive the badges above the tab bar, removal of the ad banner,
 * display of the article fragment, and foreground and background transitions. onStart, onStop and
 * a screen broadcast receiver post EnterForeground and EnterBackground, which start and stop the
 * accelerometer and trigger new-count requests. The new-count HTTP response updates the
 * application's categoryNewCountMap and then posts ShowNewCount to redraw the badges. A strong
 * shake plays a sound, advances the skin, saves it and broadcasts NotifySkinChanged.
 */
package wwk.read.it;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.notification.DoubleClickController;
import wwk.common.notification.NotificationCenter;
import wwk.common.notification.OnDoubleClickListener;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.BadgeView;
import wwk.common.widget.CustomDialog;
import wwk.read.it.ad.AdController;
import wwk.read.it.data.Article;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements
	RadioGroup.OnCheckedChangeListener, HttpResponseInterface, OnDoubleClickListener, SensorEventListener
{
	/**
	 * Receives messages posted through NotificationCenter; it is registered in onCreate and
	 * removed in onDestroy.
	 */
	private Handler handler;
	private TabHost tabHost;
	private RadioGroup radioGroup;
	private Toast toast;
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits.
	 */
	private long lastBackPressedTime;
	/**
	 * Tab activities are cached the first time their tab is selected in onCheckedChanged and stay
	 * null until then; home is also set in onCreate.
	 */
	private HomeActivity homeActivity;
	private CategoryListActivity categoryActivity;
	private PersonalActivity personalActivity;
	private MoreActivity moreActivity;
	private BaseFragmentActivity searchActivity;
	private BroadcastReceiver screenReceiver;
	/**
	 * Id given to the ad banner and looked up again in removeAdBanner; badge ids start at 100 and
	 * the spot view uses 2, so these ids stay distinct.
	 */
	private final static int KBannerViewId = 1;
	/**
	 * False until onStart first finds the app in the foreground.
	 */
	private boolean isOnForeground;
	/**
	 * Time of the last accepted shake, used to drop readings within 500 ms of it.
	 */
	private long lastShakeTime;
	/**
	 * Created on the first accepted shake and released in onDestroy.
	 */
	private SoundPool soundPool;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SysUtil.setNoTitle(this);
		setContentView(R.layout.main_tabactivity);
		
		// Declared final so the Handler and the layout listener below can read settings from it.
		final TheApplication theApp = (TheApplication)getApplication();
		SkinManager.setDisplayMetrics(SysUtil.getDisplayMetrics(this));
				
		// Created in onCreate on the main looper, so handleMessage runs on the UI thread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				switch(msg.what)
				{
					case MessageType.ShowNewCount:
						showNewCount();
						break;
					case MessageType.SwitchHomeTab:
						switchTabHome();
						break;
					case MessageType.RefreshIndicate:
					{
						// msg.obj holds the index of the tab whose badge needs refreshing
						Integer tabIndex = (Integer)msg.obj;
						// Only tabs 3 and 4 have badges refreshed this way; any other index is
						// ignored.
						if(tabIndex == 3)
							showTab3Badge();
						else if(tabIndex == 4)
						{
							showTab4Badge();
						}
						break;
					}
					case MessageType.RemoveAdBanner:
					{
						removeAdBanner();
						break;
					}
					case MessageType.ShowGlobalInfoDialog:
						String message = (String)msg.obj;
						CustomDialog.showInfoDialog(MainTabActivity.this, message);
						break;
					case MessageType.ShowArticleFragment:
					{
						// A missing page index leaves the article fragment unshown.
						if(msg.obj == null)
							break;
						
						// The cast unboxes an Integer carried in msg.obj.
						int pageIndex = (int)msg.obj;						
						showArticleFragment(pageIndex);
						
						break;
					}
					case MessageType.SwitchSensor:
					{
						// The setting is read again here, so turning shake-to-change-skin on or
						// off takes effect at once.
						if(theApp.setting.shakeChangeSkin)
							registerSensor();
						else
							unregisterSensor();
						
						break;
					}
					case MessageType.EnterForeground:
					{
						// The sensor comes back only while the setting is on, whereas
						// EnterBackground unregisters it unconditionally.
						if(theApp.setting.shakeChangeSkin)
							registerSensor();
						
						// Redraws the badges and requests fresh counts; the reply is handled in
						// onHttpResponsed.
						checkRequestListNewCount();
						
						// Read times are submitted on both the foreground and the background
						// transition.
						RequestManager.checkSubmitReadTimes(theApp, theApp.appData, theApp.sqliteUtil);
						
						break;
					}
					
					case MessageType.EnterBackground:
					{
						unregisterSensor();
						
						RequestManager.checkSubmitReadTimes(theApp, theApp.appData, theApp.sqliteUtil);
						
						break;
					}
				}
			}
		};
		
		// Subscribes the handler to the default notifications; removing it in onDestroy stops
		// messages reaching a destroyed activity.
		NotificationCenter.defaultCenter().addHandlerWithDefaultNotificationName(handler);
		
		radioGroup = (RadioGroup)findViewById(R.id.radiogroup); 
		radioGroup.setOnCheckedChangeListener(this);
		// Taps on the five tab buttons go through the controller as well, which reports double
		// taps to OnDoubleClick on this activity.
		DoubleClickController controller = new DoubleClickController(this);
		controller.registerView(findViewById(R.id.home));
		controller.registerView(findViewById(R.id.category));
		controller.registerView(findViewById(R.id.search));
		controller.registerView(findViewById(R.id.personal));
		controller.registerView(findViewById(R.id.more));		
       
		// Tab order matters: badge positions in showTabBadge are computed from these indices 0 to
		// 4, and RefreshIndicate uses 3 and 4.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator("home")
				.setContent(new Intent(this, HomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("category").setIndicator("category")
				.setContent(new Intent(this, CategoryListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("search").setIndicator("search")
				.setContent(new Intent(this, SearchActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("personal").setIndicator("personal")
				.setContent(new Intent(this, PersonalActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator("more")
				.setContent(new Intent(this, MoreActivity.class)));
		// Adding the first tab makes it current, so this returns the home tab's activity.
		homeActivity = (HomeActivity)getCurrentActivity();
		
        // Waits for a layout pass that gives the tab bar a height, because the banner and the
        // badges are placed from that height.
        radioGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            @SuppressLint("NewApi")
			public void onGlobalLayout()
            { 
                int tabHeight = radioGroup.getHeight();  
                // Passes that report a height of 0 are skipped, and the listener stays attached
                // until a positive height arrives.
                if (tabHeight > 0)
                {
                	// removeOnGlobalLayoutListener exists only from API 16; earlier releases use
                	// the deprecated name.
                	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
            		{
                		radioGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            		} 
            		else 
            		{
            			radioGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            		}
                	
                	if(theApp.appData.serverSetting.showAdBanner)
                		AdController.instance().showBanner(MainTabActivity.this, KBannerViewId, tabHeight - 5);
                	
                	showTab3Badge();
                	showTab4Badge();
                }
            }
        });
        
        if(theApp.appData.serverSetting.showAdSpot)
        	AdController.instance().initSpotAd(this);
        
        if(theApp.setting.shakeChangeSkin)
        	registerSensor();
		
		registerScreenBroadcastReceiver();
	}
	
	/**
	 * Single taps do nothing here; tab switching comes from the RadioGroup's checked-change
	 * callback.
	 */
	@Override
	public void OnSingleClick(View v)
	{
	}
	
	/**
	 * Screen off posts EnterBackground (stop the sensor, submit read times). Unlock posts
	 * EnterForeground only while the app is in the foreground. The receiver is created and
	 * registered once and unregistered in onDestroy.
	 */
	private void registerScreenBroadcastReceiver()
    {
        // Screen on and off broadcasts reach only receivers registered in code; SCREEN_ON and
        // CLOSE_SYSTEM_DIALOGS have empty branches below.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        
        // The null check stops a second call from registering a second receiver.
        if (screenReceiver == null)
        {
            screenReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if(Intent.ACTION_SCREEN_ON.equals(action)) 
                    {
                    } 
                    else if(Intent.ACTION_SCREEN_OFF.equals(action))
                    {
                    	NotificationCenter.defaultCenter().sendMessage(MessageType.EnterBackground);
                    } 
                    else if(Intent.ACTION_USER_PRESENT.equals(action))
                    {
                    	// Unlocking while another app is in front posts nothing; onStart handles
                    	// the later return to this app.
                    	if(SysUtil.isAppOnForeground(context))
                    		NotificationCenter.defaultCenter().sendMessage(MessageType.EnterForeground);
                    }
                    else if(Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
                    {
                    }
                }
            };
            registerReceiver(screenReceiver, filter);
        }
    }
	
	/**
	 * Badge 0 shows the new count of the favourite category, and badge 1 shows the sum over all
	 * other categories.
	 */
	private void showNewCount(){	
		
		//设置首页新闻红点
		TheApplication theApp = (TheApplication)getApplication();
		
		int favCategoryCode = theApp.favCategoryCode;	
		
		// A category with no entry in categoryNewCountMap counts 0.
		int favNums = theApp.categoryNewCountMap.get(favCategoryCode);		
		showTabBadge(0, favNums);		
		
		int otherCategoryNewCount = 0;
		    
		int count = theApp.categoryNewCountMap.size();

		// Example: favourite 10 with {10:3, 20:2, 30:5} gives badge 0 = 3 and badge 1 = 2 + 5 = 7.
		for (int i = 0; i < count; i++)
		{
			if(theApp.categoryNewCountMap.keyAt(i) != favCategoryCode)
			{
				otherCategoryNewCount += theApp.categoryNewCountMap.valueAt(i);
			}
		}
        //设置其他红点
		showTabBadge(1, otherCategoryNewCount);
		
		// If the category tab has been opened, it refreshes its own per-category counts.
		if(categoryActivity != null)
			categoryActivity.showNewCount();
	}
	
	/**
	 * Personal tab badge: it shows 1 while costAdExpirePerMonth is positive and the points page
	 * has not been visited; once the page is visited, the personal list is refreshed instead.
	 */
	private void showTab3Badge()
	{
		int NewCount = 0;
		int points = ((TheApplication) getApplication()).
				appData.serverSetting.costAdExpirePerMonth;
		
		if(points > 0)
		{
			boolean pointsPageVisited = 
					FileUtil.getPreferenceBoolean(this, "pointsPageVisited", false);
			
			if(!pointsPageVisited)
				NewCount = 1;
			else if(personalActivity != null)
				personalActivity.refreshList();
		}
		
		showTabBadge(3, NewCount);
	}
	
	/**
	 * More tab badge: one for a newer version not yet installed plus one for an unvisited store
	 * page, so the count is 0 to 2.
	 */
	private void showTab4Badge()
	{		
		TheApplication theApp = (TheApplication)getApplication();
		
		int NewCount = 0;

		if(theApp.unupdatedNewestSoftVersion > 0)
			NewCount = 1;
		
		if(theApp.appData.serverSetting.showStore)
		{
			boolean goodsPagePageVisited = 
					FileUtil.getPreferenceBoolean(this, "goodsPageVisited", false);
			
			if(!goodsPagePageVisited)
				NewCount = NewCount + 1;
			else if(moreActivity != null)
				moreActivity.refreshList();
		}
		
		showTabBadge(4, NewCount);
	}
	
	/**
	 * Badges are created over the tab bar only when first needed and found again by id 100 +
	 * tabIndex; a count of zero or less removes the badge.
	 */
	private void showTabBadge(int tabIndex, int bageCount)
	{
		final int KTabCount = 5;
		final int KBadgeBaseId = 100;
		int badgeId = tabIndex + KBadgeBaseId;
		
		BadgeView badge = (BadgeView)findViewById(badgeId);
		
		if(bageCount <= 0)
		{
			if(badge != null)
				((ViewGroup)badge.getParent()).removeView(badge);
		}
		else
		{
			if(badge == null)
			{
				DisplayMetrics dm = SysUtil.getDisplayMetrics(this);
				
				int tabHeight = radioGroup.getHeight();
				
				// fallback height when the tab bar has not been laid out yet
				if(tabHeight <= 0)
					tabHeight = dm.widthPixels >= 1080 ? 150 : 100;

				// Five tabs of equal width are taken to span the screen width.
				int tabWidth = dm.widthPixels / KTabCount;
				
				final int KDiVi = 5;
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.BOTTOM;
				// Example: with a screen 1080 px wide, tabWidth is 216, so tab 3 gets leftMargin
				// 3*216 + 108 = 756, the middle of the fourth tab.
				lp.leftMargin = tabIndex * tabWidth + tabWidth / 2;
			
				// The division runs first: a height of 150 gives 150/5*3 = 90 px above the bottom.
				lp.bottomMargin = tabHeight / KDiVi * 3 ;
			
				
				badge = new BadgeView(this);
				badge.setId(badgeId);
				badge.setTextSize(12f);
				ViewGroup badgeLayout = (ViewGroup)findViewById(R.id.tabBadges);
				badgeLayout.addView(badge, lp);			
			}
			
			// Counts above 99 are shown as 99+.
			badge.setText(bageCount > 99 ? "99+" : (bageCount + ""));
		}	
		
	}
	
	private void checkRequestListNewCount()
	{
		// only refresh the counts while this activity is on top of the task
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		// Reads the top activity of the most recent running task.
		ComponentName componentName = manager.getRunningTasks(1).get(0).topActivity;
		String activityName = componentName.getShortClassName();
		
		// getShortClassName begins with '.' when the class is in the application's package, so
		// this matches this activity.
		if(activityName == null || activityName.equals(".MainTabActivity"))
		{		
			showNewCount();
			TheApplication theApp = (TheApplication)getApplication();
			// The top article id of each category goes with the request, and this activity is
			// passed as the response callback.
			Map<String, Integer> categoryCodeTopArticleIdDic = Article.queryCategoryCodeTopArticleIdDic(theApp.sqliteUtil);
			RequestManager.requestListNewCount(theApp, theApp.appData, theApp.rootCategory, categoryCodeTopArticleIdDic, this);
		}
	}
	
	/**
	 * Handles SwitchHomeTab; checking the button also fires onCheckedChanged, which selects the
	 * same tab.
	 */
	public void switchTabHome()
	{
		radioGroup.check(R.id.home);
		tabHost.setCurrentTabByTag("home");
		
		if(homeActivity != null)
			homeActivity.switchFirstFragment();
	}
	
	/**
	 * Removes the banner (id 1) and any view with id 2; either one may be absent.
	 */
	private void removeAdBanner()
	{
		final int KSpotViewId = 2;
		View banner = findViewById(KBannerViewId);
		
		if(banner != null)
			((ViewGroup)banner.getParent()).removeView(banner);
		
		View spotView = findViewById(KSpotViewId);
		
		if(spotView != null)
			((ViewGroup)spotView.getParent()).removeView(spotView);
	}
	
	/**
	 * Takes the list from the static ArticleFragment.tempArticleList and clears it, so a later
	 * call does not reuse it.
	 */
	private void showArticleFragment(int pageIndex)
	{
		ArticleFragment fragment = new ArticleFragment();
		fragment.setArticleList(ArticleFragment.tempArticleList, pageIndex);
		ArticleFragment.tempArticleList = null;
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		transaction.setCustomAnimations(R.animator.fragment_slide_left_enter, 
				R.animator.fragment_slide_right_exit);
		
		// Replacing an existing fragment keeps at most one article fragment under the tag.
		if(fragmentManager.findFragmentByTag("ArticleFragmentTag") != null)
			transaction.replace(R.id.content, fragment, "ArticleFragmentTag");
		else
			transaction.add(R.id.content, fragment, "ArticleFragmentTag");
		
		// commitAllowingStateLoss lets this run even after onSaveInstanceState, for example when a
		// message arrives while the activity is stopped; the change can then be lost if the
		// activity is restored.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Closes the comment list first, else the article fragment (posting RefreshArticleList).
	 * Returns true if anything was closed.
	 */
	private boolean popArticleFragment()
	{
		boolean isPop = false;
		FragmentManager fragmentManager = getFragmentManager();	
		
		Fragment commentFragment = fragmentManager.findFragmentByTag("CommentListFragmentTag");
		
		if(commentFragment != null)
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(commentFragment);
			transaction.commit();
			
			isPop = true;
		}
		else
		{
			Fragment fragment = fragmentManager.findFragmentByTag("ArticleFragmentTag");
			
			if(fragment != null)
			{
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
				
				NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshArticleList);
				
				isPop = true;
			}
		}
		
		return isPop;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int id)
	{
		switch (id) {
			case R.id.home:
				tabHost.setCurrentTabByTag("home");
				
				if(homeActivity == null){
					homeActivity = (HomeActivity)getCurrentActivity();
				}
				break;
			case R.id.category:
				tabHost.setCurrentTabByTag("category");
				
				if(categoryActivity == null){
					categoryActivity = (CategoryListActivity)getCurrentActivity();
				}
				break;
			case R.id.search:
				tabHost.setCurrentTabByTag("search");
				
				if(searchActivity == null){
					searchActivity = (BaseFragmentActivity)getCurrentActivity();
				}
				break;
			case R.id.personal:
				tabHost.setCurrentTabByTag("personal");
				
				if(personalActivity == null){
					personalActivity = (PersonalActivity)getCurrentActivity();
				}
				break;
			case R.id.more:
				tabHost.setCurrentTabByTag("more");
				
				if(moreActivity == null){
					moreActivity = (MoreActivity)getCurrentActivity();
				}
				break;
		}
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
        
        // isOnForeground makes EnterForeground and EnterBackground fire only on a change of state,
        // in pairs with onStop.
        if(!isOnForeground && SysUtil.isAppOnForeground(this))
        {
        	isOnForeground = true;
        	NotificationCenter.defaultCenter().sendMessage(MessageType.EnterForeground);
        }
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A pushed article is shown once as a one-item list, and the static field is cleared
		// either way.
		Article pushArticle = ArticleFragment.tempPushArticle;
		if(pushArticle != null)
		{
			List<Article> articleList = new ArrayList<Article>(); 
			articleList.add(pushArticle);
			ArticleFragment.tempArticleList = articleList;
			
			showArticleFragment(0);
		}
		
		ArticleFragment.tempPushArticle = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		Log.i("onStop", "onStop");
		
		if(isOnForeground && !SysUtil.isAppOnForeground(this))
        {
			isOnForeground = false;
			NotificationCenter.defaultCenter().sendMessage(MessageType.EnterBackground);
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		Log.w("MainTabActivity", "onSaveInstanceState");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		NotificationCenter.defaultCenter().removeHandler(handler);
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		
		if(screenReceiver != null)
			unregisterReceiver(screenReceiver);
		
		if(soundPool != null)
			soundPool.release();
	}
	
	@Override
	public void onBackPressed()
	{
		Log.d("Main onBackPressed", "");
		
		// Back closes things in order: an open comment or article fragment, then the current tab's
		// own back stack, and finally it needs a second press within 2 s to exit.
		if(popArticleFragment())
			return;
		
		if(((BaseFragmentActivity)getCurrentActivity()).popBack())
		   return;
		
		long nowTime = System.currentTimeMillis();
		
		// Example: presses at 1000 and 2500 ms are 1500 ms apart and exit; presses at 1000 and
		// 3500 ms only show the toast again.
		if(nowTime - lastBackPressedTime <= 2000)
		{
			// lastBackPressedTime starts at 0, so the first press always takes the else branch and
			// creates the toast before it can be cancelled here.
			toast.cancel();
			super.onBackPressed();
		}
		else
		{
			lastBackPressedTime = nowTime;
			toast = Toast.makeText(MainTabActivity.this, getString(R.string.twiceExit)
					, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	public void OnDoubleClick(View v)
	{
		// A double tap returns a tab to its first screen; tabs not yet visited are null and are
		// ignored.
		switch(v.getId())
		{
			case R.id.home:
				if(homeActivity != null)
					homeActivity.switchFirstFragment();
				break;
			case R.id.category:
				if(categoryActivity != null)
					categoryActivity.popBackHome();	
				break;
			case R.id.search:
				if(searchActivity != null)
					searchActivity.popBackHome();	
				break;
			case R.id.personal:
				if(personalActivity != null)
					personalActivity.popBackHome();	
				break;
			case R.id.more:
				if(moreActivity != null)
					moreActivity.popBackHome();
				break;
		}
	}

	@Override
	public void onHttpResponsed(HttpEngine engine, HttpResponseData responseData)
	{
		// Expects JSON with success true and categoryCodeNewCountsStr such as "12,3;15,0", which
		// stores 12 with count 3 and removes 15.
		String responseStr = responseData.getString();
		if(responseStr == null)
			return;
		
		JSONObject jsonObject = JsonUtil.createJsonObject(responseStr);
		if(!JsonUtil.getBoolean(jsonObject, "success", false))
			return;
		
		String categoryNewCountsStr = JsonUtil.getString(jsonObject, "categoryCodeNewCountsStr");
		if(categoryNewCountsStr == null)
			return;
		
		TheApplication theApp = (TheApplication)getApplication();
		String[] categoryNewCounts = categoryNewCountsStr.split(";");
		
		for(String countInfo : categoryNewCounts)
		{
			String[] subArray = countInfo.split(",");
			// Entries without a comma are skipped.
			if(subArray.length < 2)
				continue;
			
			//subArray[0]: categoryCode,  subArray[1]: newCount
			int categoryCode = Integer.valueOf(subArray[0]);
			int newCount = Integer.valueOf(subArray[1]);
			
			// Counts of zero or less remove the entry, so the map holds only categories with new
			// items.
			if(newCount > 0)
				theApp.categoryNewCountMap.put(categoryCode, newCount);
			else
				theApp.categoryNewCountMap.delete(categoryCode);
		}
		
		// Goes through the handler rather than calling showNewCount directly, so the badges update
		// on the main thread whatever thread this callback runs on.
		handler.sendEmptyMessage(MessageType.ShowNewCount);
	}
	
	private void registerSensor()
	{
        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Readings arrive in onSensorChanged until unregisterSensor or onDestroy removes this
        // listener.
        sm.registerListener(this, 
        		sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
        		SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	private void unregisterSensor()
	{
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		int type = event.sensor.getType();
		float[] values = event.values;
		
		if(type == Sensor.TYPE_ACCELEROMETER)
		{
			// A shake is any axis reaching 15 m/s², so gravity alone, about 9.8 on one axis, does
			// not trigger it.
			if(Math.abs(values[0]) >= 15 || Math.abs(values[1]) >= 15 || Math.abs(values[2]) >= 15)
			{
				long currentTime = System.currentTimeMillis();
				
				// Readings within 500 ms of the last accepted shake are dropped, so one shake
				// changes the skin only once.
				if(currentTime - lastShakeTime < 500)
					return;
				
				lastShakeTime = currentTime;
				
				if(soundPool == null)
				{
					// The sound loads asynchronously: the first shake plays it from the
					// load-complete listener, and later shakes play it directly.
					soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
					
					soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() 
					{
						@Override
						public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
						{
							// Sample id 1 is the first and only sound loaded into this pool.
							soundPool.play(1, 1, 1, 1, 0, 1);
						}
					});
					
					soundPool.load(this, R.raw.shake, 1);
				}
				else
				{
					soundPool.play(1, 1, 1, 1, 0, 1);
				}
				
				// Saves the new skin index, then broadcasts NotifySkinChanged to any registered
				// receiver.
				int index = SkinManager.nextSkin();
				TheApplication theApp = (TheApplication)getApplication();
				theApp.setting.skinIndex = index;
				theApp.setting.save(theApp);
				sendBroadcast(new Intent("NotifySkinChanged"));
			}
		}
	}
}
