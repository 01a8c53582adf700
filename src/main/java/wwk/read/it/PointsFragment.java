/*
 * Runs the points page: a list whose header shows the available points, whose footer shows the pay
 * notice and whose rows come from PointsListAdapter. Tapping the remove-ad row spends points
 * through RequestManager.submitBuyAdExpire behind a waiting dialog; the reply arrives in
 * onHttpResponsed, which stores the new offer and ad expiry, may switch ads off, and posts to the
 * handler to refresh the page and show the result. Rows from PointsListAdapter.TopCount on open
 * Alipay or copy a WeChat account, chosen by the adapter's segIndex. The page refreshes on resume
 * and on "RefreshPointsFragment" notifications, and keeps the AdController remove button disabled
 * while resumed.
 */
package wwk.read.it;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;

import wwk.common.block.BlockOInterface;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.notification.NotificationCenter;
import wwk.common.notification.NotificationReceiverDelegate;
import wwk.common.util.FileUtil;
import wwk.common.util.JsonUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.ad.AdController;
import wwk.read.it.adapter.PointsListAdapter;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class PointsFragment extends BaseSupportFragment
	implements HttpResponseInterface, NotificationReceiverDelegate, OnItemClickListener{
		
		private PointsListAdapter listAdapter;
		private ListView listView;
		private NavigationBar navigationBar;
		private TextView headerTextView;
		private TextView footerTextView;
		
		/**
		 * Handler message codes: KRefreshSomeView redraws the points header and list;
		 * KShowBuyAdExpireResult closes the waiting dialog and shows the purchase result.
		 */
		private static final int KRefreshSomeView = 0;
		private static final int KShowBuyAdExpireResult = 1;
		/**
		 * A Handler built without a Looper is bound to the thread that constructs the fragment,
		 * normally the main thread, so onHttpResponsed can post to it and have the views touched
		 * there.
		 */
		private Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				
				case KRefreshSomeView: {
					TheApplication theApp = (TheApplication)getActivity().getApplication();
					
					refreshSomeView(theApp);
					} break;

				case KShowBuyAdExpireResult: {
					if(waitingDialog != null){
						waitingDialog.cancel();
						// Cleared after cancelling so a later result does not reach the same
						// dialog again.
						waitingDialog = null;
					}
					
					Activity activity = getActivity();
					String message = (String)msg.obj;
					// arg1 is 1 only on success. Example: a reply with no body gives success false
					// and message null, so the network error text is shown; a failed reply with a
					// server message shows that message instead.
					if((message == null || message.length() == 0) && msg.arg1 == 0){//网络错误
						message = activity.getString(R.string.networkError);
					}
					CustomDialog.showInfoDialog(activity, message);
					} break;
				}
			}
		};
		
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			
			Activity activity = getActivity();
			//首次进入积分页面
			if(!FileUtil.getPreferenceBoolean(activity, "pointsPageVisited", false)){
				// Storing the flag means RefreshIndicate with 3 is sent only on the first visit,
				// until that preference is cleared.
				FileUtil.savePreference(activity, "pointsPageVisited", true);
				NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshIndicate, 3);
			}
			
			notificationReceiver.register("RefreshPointsFragment");
			
			//显示插屏广告
			TheApplication theApp = (TheApplication)getActivity().getApplication();
			// The interstitial is shown each time the fragment is created while showAdSpot is set;
			// a successful purchase that turns ads off clears that flag.
			if(theApp.appData.serverSetting.showAdSpot){
				AdController adController = AdController.instance();
				adController.showSpot(getActivity());
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);
			
			Activity activity = getActivity();
			TheApplication theApp = (TheApplication)activity.getApplication();
			
			navigationBar = (NavigationBar)view.findViewById(R.id.navBar);
			navigationBar.setTitle(getString(R.string.points));
			navigationBar.setBackButton(R.layout.common_nav_back_button, activity);

			//list
			listAdapter = new PointsListAdapter(activity, theApp.appData.serverSetting);

			listView = (ListView)view.findViewById(android.R.id.list);
			listView.setTextFilterEnabled(true);
			listView.setHeaderDividersEnabled(false);
			listView.setFooterDividersEnabled(false);
			
			//header
			TextView headerView = new TextView(activity);
			headerView.setPadding(0, 20, 0, 20);
			headerView.setGravity(Gravity.CENTER_HORIZONTAL);
			headerView.setTextSize(18);
			// Header and footer views are added before setAdapter below, which older ListView
			// versions require.
			listView.addHeaderView(headerView);
			// Kept so setEffectivePointsText, called next and on every refresh, can rewrite the
			// header.
			headerTextView = headerView;
			
			//set text
			setEffectivePointsText(theApp);
			
			//footer
			TextView footerView = new TextView(activity);
			footerView.setPadding(0, 30, 0, 20);
			footerView.setGravity(Gravity.CENTER_HORIZONTAL);
			footerView.setTextSize(15);
			footerView.setText(R.string.payNotice);
			listView.addFooterView(footerView);
			footerTextView = footerView;
			
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);

			setSkinColor();
			
			return view;
		}
		
		@Override
		protected void setSkinColor(){
			super.setSkinColor();
			
			int navBgColor = SkinManager.getColor("navBgColor");
			int bgColor = SkinManager.getColor("bgColor");
			int dividerColor = SkinManager.getColor("dividerColor");
			int textColor = SkinManager.getColor("textColor");
			int markTextColor = SkinManager.getColor("markTextColor");
			
			navigationBar.setBackgroundColor(navBgColor);
			listView.setBackgroundColor(bgColor);
			ColorDrawable divider = new ColorDrawable(dividerColor);
			listView.setDivider(divider);
			// A transparent cache hint keeps the list from painting a default colour behind rows
			// while scrolling, so bgColor shows through.
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setDividerHeight(1);
			headerTextView.setTextColor(textColor);
			footerTextView.setTextColor(markTextColor);
		}
		
		@Override
		public void onStart(){
			super.onStart();
			
		}
		
		@Override
		public void onPause(){
			super.onPause();
			
			//离开积分页面，恢复“去除广告”按钮可用
			AdController adController = AdController.instance();
			// Paired with onResume: the button is off only while this page is in the foreground.
			adController.removeButtonEnable = true;
		}
		
		@Override
		public void onResume(){
			super.onResume();
			
			// Posted rather than called directly, so the refresh runs on a later pass of the
			// message loop.
			handler.sendEmptyMessage(KRefreshSomeView);//刷新积分显示
			
			//在积分页面时，设置“去除广告”按钮不可用
			AdController adController = AdController.instance();
			adController.removeButtonEnable = false;
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			
		}
		
		@Override
		protected void onSkinChanged(){
			setSkinColor();
			// Rows are redrawn so the adapter can pick up the new skin colours.
			listAdapter.notifyDataSetChanged();
		}
		
		private void refreshSomeView(TheApplication theApp){

			setEffectivePointsText(theApp);
			
			listAdapter.refresh(theApp);
		}
		
		private void setEffectivePointsText(TheApplication theApp){
			// With 120 available points the header reads the effective-points label, a space and
			// 120.
			String formated = String.format("%s %d", getString(R.string.effective_points), theApp.appData.contextData.avaliableOffer());
			headerTextView.setText(formated);
		}
		
		/**
		 * Set when a purchase is confirmed and cancelled by the KShowBuyAdExpireResult handler.
		 */
		private Dialog waitingDialog;
		/**
		 * The time string of the last confirmed purchase, used in the default success message.
		 */
		private String buyTimeStr;

		
		//购买结果http返回包
		@Override
		public void onHttpResponsed(HttpEngine httpEn, HttpResponseData data) {
			
			Activity activity = getActivity();
			TheApplication theApp = (TheApplication)activity.getApplication();
			
			String returnStr = data.getString();
			int offer = 0;
			double adExpireTime = 0;
			boolean adExpirePermanent = false;
			
			boolean success = false;
			String message = null;
			// With no reply body, parsing is skipped and the result is posted with success false
			// and no message.
			if(returnStr != null){
				
				JSONObject jsonObject = JsonUtil.createJsonObject(returnStr);
				message = JsonUtil.getString(jsonObject, "message");
				success = JsonUtil.getBoolean(jsonObject, "success", false);
				
				if(success){

					offer = JsonUtil.getInt(jsonObject, "offer", 0);
					adExpireTime = JsonUtil.getDouble(jsonObject, "adExpireTime", 0);
					adExpirePermanent = JsonUtil.getBoolean(jsonObject, "adExpirePermanent", false);

					theApp.appData.contextData.synedOffer = offer;
					theApp.appData.contextData.adExpireTime = adExpireTime;
					theApp.appData.contextData.adExpirePermanent = adExpirePermanent;
					// The three new values are saved before the ad checks below read them through
					// contextData.
					theApp.appData.contextData.save(activity);
					
					// Clearing showAdBanner here also makes the check below send RemoveAdBanner.
					if(!theApp.appData.contextData.isShowAd()){//不展现广告了，则广告设置也无效
						theApp.appData.serverSetting.showAdBanner = false;
						theApp.appData.serverSetting.showAdSpot = false;
					}
					
					if(!theApp.appData.serverSetting.showAdBanner){//隐藏
						NotificationCenter.defaultCenter().sendMessage(MessageType.RemoveAdBanner);
					}
					
					//刷新积分界面
					if(message == null || message.length() == 0)
						message = String.format(activity.getString(R.string.buyRemoveAdSuccessFormat), buyTimeStr);
					// Posted before the result message, so the header and list update before the
					// dialog is shown.
					handler.sendEmptyMessage(KRefreshSomeView);
				}
			}
			
			//show message
			Message msg = new Message();
			msg.what = KShowBuyAdExpireResult;
			msg.arg1 = success?1:0;
			msg.obj = message;
			handler.sendMessage(msg);
		}

		@Override
		public void onReceiveNotification(Intent intent) {
			// The superclass handles the intent first; this one also sends a refresh for
			// RefreshPointsFragment.
			super.onReceiveNotification(intent);
			
			if(intent.getAction().equals("RefreshPointsFragment")){
				handler.sendEmptyMessage(KRefreshSomeView);
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			
			final Activity activity = getActivity();
			TheApplication theApp = (TheApplication)getActivity().getApplication();
			
			// Subtracts the header row. Example: tapping list position 2 gives 1, the remove-ad
			// row; the header itself becomes -1 and does not match that row.
			position = position - 1;
			//1、“去除广告”位置的点击
			int topOneBeginIndex = PointsListAdapter.TopCount;
			if(position == 1){
				
				int cost = listAdapter.getPayCost();
				int effectivePoints = theApp.appData.contextData.avaliableOffer();
				
				// Example: cost 100 with 80 available points shows the not-enough toast and
				// returns; with exactly 100 the purchase goes on to confirmation.
				if(cost > effectivePoints){//积分不足
					Toast toast = Toast.makeText(activity, R.string.pointsNotEnough, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
					return;
				}
				
				final  String timeStr = listAdapter.getPayTimeStr();
				String confirmMessage = String.format(theApp.getString(R.string.buyRemoveAdConfirmFormat), cost, timeStr);
				CustomDialog.showQueryDialog(activity, confirmMessage,
						new BlockOInterface(){
							@Override
							public void onBlockCallBack(Object object) {
								
								// Stored only once the user confirms, for the success message in
								// onHttpResponsed.
								buyTimeStr = timeStr;
								
								float buyMonthCount = listAdapter.getPayMonthCount();
								// Permanent is detected by comparing the adapter's time string
								// with the localized permanent string.
								boolean isPermanent = timeStr.equals(theApp.getString(R.string.permanent));
								int userId = theApp.appData.contextData.login ? theApp.appData.contextData.userId : 0;
								// This fragment is the response handler, so the reply comes back
								// in onHttpResponsed; a user id of 0 is sent when not logged in.
								RequestManager.submitBuyAdExpire(theApp, theApp.appData, buyMonthCount, isPermanent, cost, userId, PointsFragment.this);
								
								//设置等待对话框
								waitingDialog = CustomDialog.showWaitingDialog(activity, R.string.waiting,
										R.layout.common_waiting_dialog, R.anim.common_loading, R.style.common_loading_dialog);
							}
						});

				return;
			}
			
			//2、支付宝或微信支付
			int payProductCount = theApp.appData.serverSetting.getPayProductCount();
			// Indexes outside 0 to payProductCount - 1 fall through and do nothing.
			int payIndex = position - topOneBeginIndex;
			if(payIndex >= 0 && payIndex < payProductCount){
				
				// segIndex 0 selects Alipay; any other value selects WeChat.
				if(listAdapter.segIndex() == 0){
					String alipayUrl = theApp.appData.serverSetting.alipayUrl;
					// With no server-supplied URL a built-in one is used.
					if(alipayUrl == null)
						alipayUrl = "intent://platformapi/startapp?saId=10000007&clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2FPAYMENT_CODE_PLACEHOLDER%3F_s%3Dweb-other&_t=1472443966571#Intent;scheme=alipayqr;package=com.eg.android.AlipayGphone;end";
					
					final String falipayUrl = alipayUrl;
					CustomDialog.showQueryDialog(activity, "支付说明", "支付时请在转账页面输入金额，并在备注中填写您的程序员读用户名。\r\n我们会尽快为您处理，谢谢您的支持！", activity.getString(R.string.gotoPay), new BlockOInterface(){
						@Override
						public void onBlockCallBack(Object object) {
							
							Intent intent = null;
							try {
								// URLs starting with "intent" are parsed as Android intent URIs;
								// others open as a plain view of the URL. On a URISyntaxException
								// intent stays null and nothing is started.
								if(falipayUrl.startsWith("intent"))
									intent = Intent.parseUri(falipayUrl, Intent.URI_INTENT_SCHEME);
								else
									intent = new Intent(Intent.ACTION_VIEW, Uri.parse(falipayUrl));
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							
							if(intent != null)
								startActivity(intent);
						}
					});
				}else{
					String wxPayAccount = theApp.appData.serverSetting.wxPayAccount;
					String wxPayName = theApp.appData.serverSetting.wxPayName;
					// A missing account falls back to a built-in one, and a missing name to a
					// default nickname in the message.
					if(wxPayAccount == null)
						wxPayAccount = "demo_pay_account";
					final String finalWxPayAccount = wxPayAccount;
					CustomDialog.showQueryDialog(activity, "支付说明",
							String.format("请打开微信向如下微信号支付，并附上您的程序员读用户名。\r\n微信号：%s\r\n昵称：%s\r\n我们会尽快为您处理，谢谢您的支持！", wxPayAccount, wxPayName == null ? "程序员读" : wxPayName), "复制微信号", new BlockOInterface(){
						@Override
						public void onBlockCallBack(Object object) {
							// The confirm button copies the account rather than opening an app,
							// then confirms with a toast.
							ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
							// 将文本内容放到系统剪贴板里。
							cm.setPrimaryClip(ClipData.newPlainText("text", finalWxPayAccount));
							
							CustomDialog.showToast(activity, "微信号已复制");
						}
					});
				}
				
			}
		}
		
	}
