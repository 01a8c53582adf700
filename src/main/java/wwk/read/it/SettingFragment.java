/*
 * Shows the settings as a sectioned list. Section 0 picks a skin or toggles shake-to-change-skin,
 * and section 1 row 0 opens a menu of clear actions. Skin choices are saved to
 * application.setting, applied to SkinManager and broadcast as "NotifySkinChanged". Each clear
 * runs on a background thread through AsyncTask.execute and then posts a message whose what names
 * the action. handleMessage, reached through the WeakHandler, hides the waiting dialog and sends
 * the matching notifications.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.FileUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.HotWordsAdapter;
import wwk.read.it.adapter.SettingListAdapter;
import wwk.read.it.data.Article;
import wwk.read.it.data.Category;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;
import wwk.read.it.image.ImageLoaderHelper;

public class SettingFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener, HandlerInterface{
	private NavigationBar navigationBar;
	private SettingListAdapter listAdapter;
	private ListView listView;
	private WeakHandler handler;
	/**
	 * registerForContextMenu covers the whole view, so this flag lets only a tap on the clear row
	 * build the menu. It is reset after each build.
	 */
	private boolean isShowContextMenu;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);
		Activity activity = getActivity();
		TheApplication application = (TheApplication)activity.getApplication();
		navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
		navigationBar.setTitle(getString(R.string.setting));
		navigationBar.setBackButton(R.layout.common_nav_back_button, activity);

		listAdapter = new SettingListAdapter(activity, application.setting);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		this.setSkinColor();
		
		this.handler = new WeakHandler(this);
		registerForContextMenu(view);
		return view;
	}

	protected void setSkinColor(){
		super.setSkinColor();
		int bgColor = SkinManager.getColor("bgColor");
		int dividerColor = SkinManager.getColor("dividerColor");
		int navBgColor = SkinManager.getColor("navBgColor");
		navigationBar.setBackgroundColor(navBgColor);
		this.listView.setBackgroundColor(bgColor);
		ColorDrawable devider = new ColorDrawable(dividerColor);
		listView.setDivider(devider);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(1);
	}
	
	protected void onSkinChanged(){
		setSkinColor();
		// Redraws the rows so they pick up the new skin colors.
		listAdapter.notifyDataSetChanged();
	}
	
	public void onResume(){
		super.onResume();

	}
	
	public void onPause(){
		super.onPause();

	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Activity activity = getActivity();
		TheApplication application = (TheApplication)activity.getApplication();
		
		// Converts the flat list position into [section, row].
		int[] indexs = listAdapter.listIndex2SectionIndexs(position);
		int secIndex = indexs[0];
		int rowIndex = indexs[1];
		if( secIndex == 0 ){
			// Stays -1 for rows that do not pick a skin, which skips the skin block below.
			int skinIndex = -1;
			switch( rowIndex ){
			case 0:
				skinIndex = 0;
				break;
			case 1:
				skinIndex = 1;
				break;
			case 2:
				// Flips the stored flag, saves it, redraws the row and tells the sensor listener
				// to switch.
				boolean flag = application.setting.shakeChangeSkin;
				application.setting.shakeChangeSkin = !flag;
				application.setting.save(application);
				listAdapter.notifyDataSetChanged();
				NotificationCenter.defaultCenter().sendMessage(MessageType.SwitchSensor);
				break;
			default:
				break;
			}
			// Picking the skin that is already active does nothing: there is no save and no
			// broadcast.
			if( skinIndex >= 0 && SkinManager.skinIndex() != skinIndex ){
				application.setting.skinIndex = skinIndex;
				application.setting.save(application);
				SkinManager.setSkinIndex(skinIndex);
				getActivity().sendBroadcast(new Intent("NotifySkinChanged"));
			}
		}else if( secIndex == 1 ){
			switch( rowIndex ){
			case 0:
				// Set before showContextMenu, because that call leads to onCreateContextMenu.
				isShowContextMenu = true;
				view.showContextMenu();
				break;
			default:
				break;
			}
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo){
		
		// Any other menu request returns without adding items.
		if( !isShowContextMenu )
			return;
		menu.setHeaderTitle(R.string.selectClearItem);
		getActivity().getMenuInflater().inflate(R.menu.clear_cache, menu);
		isShowContextMenu = false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Final so the background runnables below can use it.
		final TheApplication theApp = (TheApplication)getActivity().getApplication();
		switch( item.getItemId() ){
		case R.id.clear0:
			RequestManager.showWaitingDialog(getActivity());
			// Clears everything: article records, category update times, stored article files,
			// both image caches, read history and search history. It then posts 0.
			AsyncTask.execute(new Runnable() {
				
				public void run() {
					Article.clearAllRecords(theApp.sqliteUtil);
					clearLastUpdateRecords(theApp);
					FileUtil.delete( FileUtil.getFilePathNameInFilesDir("articles", null) );
					ImageLoader.getInstance().clearDiskCache();
					ImageLoaderHelper.clearImageCache();
					Article.clearReadHis(theApp.sqliteUtil);
					HotWordsAdapter.removeAllHisWordsRecord();
					handler.sendEmptyMessage(0);
				}
			});
			break;
		case R.id.clear1:
			RequestManager.showWaitingDialog(getActivity());
			AsyncTask.execute(new Runnable() {
				public void run() {
					FileUtil.delete( FileUtil.getFilePathNameInFilesDir("articles", null) );
					ImageLoader.getInstance().clearDiskCache();
					ImageLoaderHelper.clearImageCache();
					SettingFragment.this.handler.sendEmptyMessage(1);
				}
			});
			break;
		// The read-history and search-history clears show no waiting dialog, yet handleMessage
		// still calls hideWaitingDialog for them.
		case R.id.clear2:
			AsyncTask.execute(new Runnable() {
				
				public void run() {
					Article.clearReadHis(theApp.sqliteUtil);
					SettingFragment.this.handler.sendEmptyMessage(2);
				}
			});
			break;
		case R.id.clear3:
			AsyncTask.execute(new Runnable() {
				
				public void run() {
					HotWordsAdapter.removeAllHisWordsRecord();
					SettingFragment.this.handler.sendEmptyMessage(3);
				}
			});
			break;
		default:
			break;
		}
		// Returns the superclass result whatever case ran.
		return super.onContextItemSelected(item);
	}
	
	// Runs on the worker thread, so the application comes from the caller: the fragment may have
	// left its activity by then.
	private void clearLastUpdateRecords(TheApplication theApp){
		// 30 is only an initial capacity, and getAllCategories fills the list.
		List<Category> categories = new ArrayList<Category>(30);
		theApp.rootCategory.getAllCategories(categories);
		for( Category category : categories ){
			// Categories with a negative code are skipped. Example: code 5 clears the key
			// "category_5_updatetime".
			if( category.code >= 0 ){
				String key = String.format("category_%d_updatetime", category.code);
				FileUtil.savePreference(theApp, key, null);
			}
		}
		// Also empties the in-memory new counts before case 0 of handleMessage sends ShowNewCount.
		theApp.categoryNewCountMap.clear();
	}
	
	/**
	 * Runs on the handler's thread after a clear finishes. Every case hides the dialog and, while
	 * the fragment is still attached, shows the same toast. Case 0 also sends each notification the
	 * narrower cases send, plus three more.
	 */
	public void handleMessage(Message msg) {
		RequestManager.hideWaitingDialog();
		if( getActivity() != null ){
			CustomDialog.showToast(getActivity(), getActivity().getString(R.string.clearFinish));
		}
		// The what value matches the menu item: 0 cleared everything, 1 article files and images,
		// 2 read history, 3 search history.
		switch(msg.what){
		case 0:
			NotificationCenter.defaultCenter().sendMessage(MessageType.ShowNewCount);
			NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshCategoryList);
			NotificationCenter.defaultCenter().sendMessage(MessageType.ClearArticleList);
			
			NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshArticleList);
			NotificationCenter.defaultCenter().sendMessage(MessageType.ReadHisCleared);
			NotificationCenter.defaultCenter().sendMessage(MessageType.SearchHisCleared);
			break;
		case 1:
			NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshArticleList);
			break;
		case 2:
			NotificationCenter.defaultCenter().sendMessage(MessageType.ReadHisCleared);
			break;
		case 3:
			NotificationCenter.defaultCenter().sendMessage(MessageType.SearchHisCleared);
			break;
		default:
			break;
		}
	}
}
