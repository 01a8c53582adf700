/*
 * A generic pull-to-refresh list whose data and network requests live in a
 * BaseTemplateListAdapter. Pull gestures become adapter refresh or load-more requests, and the
 * adapter reports back through onListAdapterResponsed. That callback only records state and sends
 * message 0 to a WeakHandler. The UI work (redraw, new-item toast, empty text, ending the pull
 * indicator) then happens in handleMessage. The same handler is registered with NotificationCenter
 * from onCreate to onDestroy, so it also receives RefreshArticleList and ClearArticleList. For
 * auto-refresh adapters, an empty list starts a refresh on the first resume while visible, or
 * later when the page becomes visible.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import wwk.common.adapter.BaseListAdapter;
import wwk.common.adapter.ListAdapterListener;
import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.notification.NotificationCenter;
import wwk.read.it.adapter.ArticleListAdapter;
import wwk.read.it.adapter.BaseTemplateListAdapter;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.SkinManager;

/**
 * 
 * 列表界面，带下拉刷新
 *
 * @param <T>
 */
public class TemplateListFragment<T> extends BaseSupportFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, ListAdapterListener, HandlerInterface 
{
	//下拉刷新列表
	private PullToRefreshListView pullToRefreshListView;

	//列表
	protected ListView listView;
	
	//adapter
	protected BaseTemplateListAdapter<T> listAdapter;
	
	/**
	 * Set on the first onResume. It lets setUserVisibleHint know the views exist before it tries
	 * to load.
	 */
	private boolean resumed = false;
	
	//adapter下次有内容
	private boolean isAdapterContinueNetRefresh = false;
	
	/**
	 * Shared by the list-response message 0 and the NotificationCenter messages, which all arrive
	 * in the one handleMessage switch.
	 */
	protected WeakHandler handler = new WeakHandler(this);
	
	/**
	 * Puts the text in the empty view and turns pull gestures off. Each step is skipped if its
	 * view has not been created yet.
	 */
	protected void disableRefresh(String text)
	{
		if (listView != null)
		{
			TextView emptyTextView = (TextView)listView.getEmptyView();
			emptyTextView.setText(text);
		}
		
		if (pullToRefreshListView != null)
		{
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}
	
	/**
	 * 设置adapter
	 */
	protected void setListAdapter(BaseTemplateListAdapter<T> adapter)
	{
		this.listAdapter = adapter;
		// Registers this fragment for the adapter's responses. Setting the adapter before
		// onCreateView also lets the list bind it there.
		this.listAdapter.setListAdapterListener(this);
	}
	
    public BaseListAdapter getListAdapter()
    {
    	return listAdapter;
    }
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Only auto-refresh adapters load when the page becomes visible. The resumed check keeps
		// this from firing before the views exist; the first load is left to onResume.
		if (listAdapter != null && listAdapter.isAutoPullRefresh())
		{
			if (isVisibleToUser)
			{
				//检查加载数据
				if (resumed)
				{
					//数据是否为空
					checkLoadData();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		
		//注册消息
		NotificationCenter.defaultCenter().addHandlerWithDefaultNotificationName(handler);
	}

	@Override  
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = onCustomCreateView(inflater, container, R.layout.common_list_refresh);
		
		//列表
		listView = (ListView)root.findViewById(android.R.id.list);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(this);
		
		View emptyView = root.findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		
		//adapter
		if (listAdapter != null)
		{
			listView.setAdapter(listAdapter);
			
			//不自动刷新时不显示空提示
			if (!listAdapter.isAutoPullRefresh())
			{
				((TextView) emptyView).setText(null);
			}
		}
		
		//下拉刷新列表
		pullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.refreshList);
		// Pull gestures now arrive at onPullDownToRefresh and onPullUpToRefresh.
		pullToRefreshListView.setOnRefreshListener(this);

		setSkinColor();
		
		return root;
	}
	
	//设置皮肤颜色
	@Override
	protected void setSkinColor()
	{
		super.setSkinColor();
		
		int bgColor = SkinManager.getColor("bgColor");
		int dividerColor = SkinManager.getColor("dividerColor");
		
		// The null checks allow a call before the views have been found.
		if (pullToRefreshListView != null)
		{
			pullToRefreshListView.setBackgroundColor(bgColor);
		}
		
		if (listView != null)
		{
			listView.setBackgroundColor(bgColor);
			ColorDrawable divider = new ColorDrawable(dividerColor);
			listView.setDivider(divider);
			listView.setCacheColorHint(Color.TRANSPARENT);
			listView.setDividerHeight(1);
		}

	}
	
	@Override
	public void onViewCreated(View view, Bundle state) 
	{
		super.onViewCreated(view, state);
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Only the first resume may auto-load. Later resumes leave the list as it is.
		if (!resumed)
		{
			//首次
			if (listAdapter != null && listAdapter.isAutoPullRefresh())
			{
				if(this.getUserVisibleHint())
				{
					// Deferred by 100 ms through the handler. checkLoadData checks the views and
					// the item count again when it runs.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							checkLoadData();
						}
					}, 100);	
						
				}
			}
			
			resumed = true;
		}
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		//取消请求
		if (listAdapter != null)
		{
			// Stops pending adapter requests before the handler is unregistered below.
			listAdapter.cancelRequest();
		}
		
		//取消注册
		NotificationCenter.defaultCenter().removeHandler(handler);
	}
	

	@Override
	protected void onSkinChanged()
	{
		setSkinColor();
		
		if (listAdapter != null)
		{
			listAdapter.notifyDataSetChanged();
		}
	}
	
	//检查加载数据
	private boolean checkLoadData()
	{
		// Returns true only when it starts a refresh: both adapter and pull list exist, the
		// adapter is empty, and no refresh is already running. For example, a count of 3 returns
		// false and leaves the list alone.
		if (listAdapter != null && pullToRefreshListView != null)
		{
			//数据是否为空
			if(listAdapter.getCount() == 0)
			{
				//是否在刷新
				if (!pullToRefreshListView.isRefreshing())
				{
					pullToRefreshListView.setRefreshing(true);
					return true;
				}
			}
		}
		
		return false;
	}
	
	//刷新
	public void pullToRefresh()
	{
		// Needs the view to have been created, since pullToRefreshListView is assigned in
		// onCreateView.
		pullToRefreshListView.setRefreshing(true);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		//检查有无activity
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		
		// The empty view is cast to TextView, so the layout's empty view must be one.
		TextView emptyTextView = (TextView)listView.getEmptyView();
		emptyTextView.setText(getString(R.string.waiting));
		
		if (listAdapter != null)
		{
			emptyTextView.setText(getString(R.string.requestfresh));
			//请求刷新
			listAdapter.requestRefresh();
		}
		else
		{
			// With no adapter, the indicator is stopped at once and an empty response (type 0,
			// count 0) is posted, so handleMessage shows the no-content text.
			refreshView.onRefreshComplete();
			this.onListAdapterResponsed(0, 0);
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) 
	{
		//检查有无activity
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}
		
		TextView emptyTextView = (TextView)listView.getEmptyView();
		emptyTextView.setText(getString(R.string.waiting));
		
		if (listAdapter != null)
		{
			emptyTextView.setText(getString(R.string.loadmore));
			//请求加载更多
			listAdapter.requestLoadMore();
		}
		else
		{
			// Same as pull-down: with no adapter, the indicator stops and an empty response sets
			// the no-content text.
			refreshView.onRefreshComplete();
			this.onListAdapterResponsed(0, 0);
		}
	}
	
	@Override
	public void onListAdapterResponsed(int type, int count)
	{
		//是否有内容
		if(listAdapter instanceof ArticleListAdapter) 
		{
			// For article adapters, continueNetRefresh keeps the pull indicator running after this
			// response. Other adapters keep the previous value, which starts false.
			isAdapterContinueNetRefresh = ((ArticleListAdapter)listAdapter).continueNetRefresh;
		}
		
		//发送消息
		Message msg = new Message();
		// 0 is the list-response code read in handleMessage. arg1 carries the ListDataType ordinal
		// and arg2 the number of new items.
		msg.what = 0;
		
		msg.arg1 = type;
		msg.arg2 = count;
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Ends a refresh that is still running by reporting an empty Refresh response. That stops the
	 * indicator unless continueNetRefresh is set.
	 */
	protected void checkSetListAdapterResponsed()
	{
		if (pullToRefreshListView != null)
		{
			//是否在刷新
			if (pullToRefreshListView.isRefreshing())
			{
				this.onListAdapterResponsed(BaseListAdapter.ListDataType.Refresh.ordinal(), 0);
			}
		}
	}

	/**
	 * Taps do nothing here; subclasses override this to react.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		//请求列表内容
		case 0:
			
			int count = 0;
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
				
				count = listAdapter.getCount();
				
				//刷新
				int t = msg.arg1;
				// Only a Refresh response shows the toast; load-more results update the list
				// silently. For example, a refresh reporting 4 new items formats updateCountFormat
				// with 4 and broadcasts ShowNewCount.
				if (BaseListAdapter.ListDataType.Refresh.ordinal() == t)
				{
					//新加项
					int c = msg.arg2;
					
					Context activity = getActivity();
					//有
					if (c > 0 && activity != null)
					{
						String formater = activity.getString(R.string.updateCountFormat);
						String s = String.format(formater, c);

						Toast toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();

						//发消息
						NotificationCenter.defaultCenter().sendMessage(MessageType.ShowNewCount);
					}
				}
			}
			
			//显示无内容
			if (count == 0)
			{
				// count is the adapter's total, not the new items. It stays 0 when there is no
				// adapter, so the no-content text shows in that case too.
				TextView emptyTextView = (TextView)listView.getEmptyView();
				
				if (getActivity() != null)
				{
					emptyTextView.setText(getString(R.string.noContent));
				}
				else
				{
					// getString needs an attached activity, so a literal is used when the fragment
					// is detached.
					emptyTextView.setText("没有内容了");
				}
			}
			
			// Left running while an article adapter still has network refresh to do; otherwise the
			// pull indicator stops.
			if (!isAdapterContinueNetRefresh)
			{
                pullToRefreshListView.onRefreshComplete();
			}
			
			break;
		// Only redraws; the items stay as they are.
		case MessageType.RefreshArticleList:
			
			if (listAdapter != null)
			{
				//刷新
				listAdapter.notifyDataSetChanged();
			}
			
			break;
		case MessageType.ClearArticleList:
			
			if(listAdapter != null)
			{
				// Clears the items and shows the no-content text. The pull indicator is not
				// touched.
				listAdapter.clearItems();
				
				//刷新
				listAdapter.notifyDataSetChanged();
				
				//显示无内容
				TextView emptyTextView = (TextView)listView.getEmptyView();
				emptyTextView.setText(getString(R.string.noContent));
			}
			
			break;
		default:
			break;
		}
	}
}
