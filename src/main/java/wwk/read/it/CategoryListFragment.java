/*
 * Shows every category from the application's root category tree in a list, under a navigation bar
 * whose right button switches a check mode on and off for picking categories to update. Leaving
 * check mode passes the selected codes to a BatchDownloadController that is created when first
 * needed and reports back through onBatchDownloadFinished, which refreshes the list and shows a
 * toast on the UI thread. Outside check mode, tapping a row either asks the home tab to switch
 * (for the favourite category) or pushes a CategoryArticleListFragment. A WeakHandler is
 * registered with NotificationCenter in onCreate and removed in onDestroy, and refreshes the list
 * on RefreshCategoryList messages.
 */
package wwk.read.it;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.LayoutUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.ad.AdController;
import wwk.read.it.adapter.CategoryListAdapter;
import wwk.read.it.data.Category;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.BatchDownloadController;
import wwk.read.it.engine.BatchDownloadInterface;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class CategoryListFragment extends BaseSupportFragment 
	implements AdapterView.OnItemClickListener, HandlerInterface, BatchDownloadInterface {
	private NavigationBar navigationBar;
	private Button leftButton;
	private Button rightButton;
	private ListView listView;
	private CategoryListAdapter listAdapter;
	
	/**
	 * Created on the first update press and set back to null when a batch finishes, so each update
	 * run builds a fresh controller.
	 */
	private BatchDownloadController batchDownloadController;
	
	private WeakHandler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered in onCreate rather than onCreateView so the handler covers the fragment's
		// whole life, matched by the removal in onDestroy.
		handler = new WeakHandler(this);
		NotificationCenter.defaultCenter().addHandlerWithDefaultNotificationName(handler);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);
		final Activity activity = getActivity();
		final TheApplication theApp = (TheApplication)activity.getApplication();
		
		navigationBar = (NavigationBar)view.findViewById(R.id.navBar);
		//set title
		navigationBar.setTitle(getString(R.string.category));

		leftButton = (Button)navigationBar.setLeftButton(R.layout.common_button);
		leftButton.setText("首选");
		// Hidden until check mode is entered; its tag stores the select-all state, with null
		// meaning it has not been pressed since the mode began.
		leftButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null tag counts as not yet selected, so the first press checks all rows; later
				// presses flip the stored Boolean, e.g. a tag of true makes the next press uncheck
				// all and store false.
				Object tag = leftButton.getTag();
				if (tag == null) {
					listAdapter.setAllCheckOn(true);
					leftButton.setTag(true);
				} else {
					boolean val = (Boolean) tag;
					listAdapter.setAllCheckOn(!val);
					leftButton.setTag(!val);
				}
				listAdapter.notifyDataSetChanged();
			}
		});
		
		rightButton = (Button)navigationBar.addRightButton(R.layout.common_button);;
		rightButton.setText("更新");
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (batchDownloadController == null) {
					batchDownloadController = new BatchDownloadController(theApp);
					batchDownloadController.batchDownloadInterface = CategoryListFragment.this; 
				}
				// While a batch runs, the press is refused before any mode change, so check mode
				// cannot be entered or left until the previous update reports back.
				if (batchDownloadController.isBusy()) {
					CustomDialog.showToast(activity, "正在更新列表，请稍候操作");
					return;
				}
				
				// The selection is read before check mode is switched off; when this press enters
				// check mode instead, selectArray stays null but the branch that uses it is not
				// taken.
				boolean editing = listAdapter.isCheckable();
				List<Integer> selectArray = null;
				if (editing) {
					selectArray = listAdapter.getSelectedCategoryCodeArray();
				}
				
				listAdapter.setCheckable(!editing);
				listAdapter.notifyDataSetChanged();
				
				// Read again after toggling: true means check mode was just entered, false means
				// it was just left and a non-empty selection is sent for download.
				editing = listAdapter.isCheckable();
				if (editing) {
					rightButton.setText("确定");
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText("全选");
				} else {
					rightButton.setText("更新");
					leftButton.setVisibility(View.INVISIBLE);
					leftButton.setText("首选");
					// Clearing the tag makes the first select-all press of the next check session
					// check every row again.
					leftButton.setTag(null);
					
					//download
					if (selectArray.size() > 0) {
						// onBatchDownloadFinished later sets the navigation bar title back to the
						// category title.
						navigationBar.setMessage("正在更新列表...");
						batchDownloadController.requestUpdateArticles(selectArray);
					}
				}
			}
		});		

		listAdapter = new CategoryListAdapter(activity);
		// 30 is only an initial capacity; getAllCategories fills the list with every category
		// under the root.
		ArrayList<Category> allCategories = new ArrayList<Category>(30);
		theApp.rootCategory.getAllCategories(allCategories);
		
		listAdapter.addItems(allCategories);
		
		listView = (ListView)view.findViewById(android.R.id.list);
		// The footer is added before setAdapter, the order older Android ListView versions require
		// for footers.
		if (theApp.appData.serverSetting.showAdBanner) {
			addFooterView();
		}
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		
		View emptyView = view.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		
		setSkinColor();

		return view;
	}

	@Override
	protected void setSkinColor() {
		super.setSkinColor();
		
		// Colours are looked up by key on each call, so onSkinChanged can call this again to apply
		// the new palette.
		int bgColor = SkinManager.getColor("bgColor");
		int dividerColor = SkinManager.getColor("dividerColor");
		int navBgColor = SkinManager.getColor("navBgColor");
		
		navigationBar.setBackgroundColor(navBgColor);
		
		listView.setBackgroundColor(bgColor);
		ColorDrawable d = new ColorDrawable(dividerColor);
		listView.setDivider(d);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(1);
	}

	//广告条
	private void addFooterView() {
		//广告
		int height = AdController.bannerHeight;
		// Falls back to 100 when AdController has no positive banner height yet.
		if (height <= 0) {
			height = 100;
		}
		View adView = LayoutUtil.getLinearLayoutTextView(getActivity(), height);
		listView.addFooterView(adView);
	}
	
	public void onResume() {
		super.onResume();
	}
	
	public void notifyDataSetChanged() {
		listAdapter.notifyDataSetChanged();
	}

	public void onDestroy() {
		super.onDestroy();
		
		//remove handler
		NotificationCenter.defaultCenter().removeHandler(handler);
	}

	@Override
	protected void onSkinChanged() {
		setSkinColor();

		listAdapter.notifyDataSetChanged();
	}
	

	public void onItemClick(AdapterView<?> parent, View view,  int position,
			long id) {
		// The banner's footer row comes after the categories and opens nothing.
		if (position >= listAdapter.getCount()) {
			return;
		}

		final TheApplication application = (TheApplication)getActivity().getApplication();
		
		// In check mode a tap toggles that row's checkbox instead of navigating.
		if (listAdapter.isCheckable()) {	//编辑状态
			listAdapter.onCheckClick(view);
		} else {
			int favCode = application.favCategoryCode;
			Category category = (Category)listAdapter.getItem(position);
			// A code equal to the favourite category switches tabs, other non-negative codes open
			// the category's article list, and negative codes do nothing.
			if (category.code == favCode) {	//首选
				NotificationCenter.defaultCenter().sendMessage(MessageType.SwitchHomeTab);
			} else if (category.code >= 0) {	//分类
				//跳转到分类的具体列表
				CategoryArticleListFragment fragment = new CategoryArticleListFragment();
				fragment.setCategoryInfo(category.fullName(), category.code);
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();				
				transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.push_right_out);
				transaction.add(R.id.content, fragment, "fragment1");
				transaction.addToBackStack(null);
				// Allowing state loss lets the transaction go through even after the activity has
				// saved its state, at the cost of it not being restored.
				transaction.commitAllowingStateLoss();
			}
		}
	}


	public void handleMessage(Message msg) {
		switch(msg.what) {
			case MessageType.RefreshCategoryList:
				listAdapter.notifyDataSetChanged();
				break;
		}
	}

	public void onBatchDownloadFinished(final boolean success) {
		// Cleared before the detached check so the next update press always builds a new
		// controller.
		batchDownloadController = null;
		Activity activity = getActivity();
		// The fragment is detached when the user left the screen while the update ran.
		if (activity == null) {
			return;
		}
		//show result message on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (success) {
					listAdapter.notifyDataSetChanged();
					NotificationCenter.defaultCenter().sendMessage(MessageType.ShowNewCount);
				}
				
				CustomDialog.showToast(getActivity(), success ? "列表更新完成" : "列表更新失败");
				navigationBar.setTitle(getString(R.string.category));
			}
		});
	}
}
