/*
 * Lists the user's collected articles on top of ArticleNavListFragment. Login state and user id
 * come from the saved bundle when one exists, otherwise from the application's context data. Only
 * a logged-in user gets a CollectListAdapter and a subscription to "NotifyDecollectArticle", whose
 * notifications remove the named article from the list. A logged-out user may see an ad spot and,
 * on each resume, has refresh disabled with a not-logged-in message.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import wwk.read.it.ad.AdController;
import wwk.read.it.adapter.CollectListAdapter;
import wwk.read.it.engine.TheApplication;

public class CollectListFragment extends ArticleNavListFragment {
	private boolean login = false;
	private int userId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity activity = getActivity();
		
		setTitle(activity.getString(R.string.collect));
		
		// Restoring from the bundle keeps the login and user id that were current when the state
		// was saved.
		if (savedInstanceState != null) {
			login = savedInstanceState.getBoolean("login");
			userId = savedInstanceState.getInt("userId");
		} else {
			TheApplication app = (TheApplication)activity.getApplication();
			login = app.appData.contextData.login;
			userId = app.appData.contextData.userId;
		}
		
		if (login) {
			CollectListAdapter adapter = new CollectListAdapter(activity, userId);
			this.setListAdapter(adapter);

			notificationReceiver.register("NotifyDecollectArticle");
		} else {
			TheApplication app = (TheApplication)activity.getApplication();
	        if (app.appData.serverSetting.showAdSpot) {
	        	AdController.instance().showSpot(activity);
	        }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    //Save the user's current important information here
		final TheApplication app = (TheApplication)getActivity().getApplication();
		// Writes the application's current context data rather than these fields, so a login that
		// happened after onCreate is what gets restored.
		outState.putBoolean("login", app.appData.contextData.login);
		outState.putInt("userId", app.appData.contextData.userId);
	}

	@Override
	public void onReceiveNotification(Intent intent) {
		super.onReceiveNotification(intent);
		
		String action = intent.getAction();
		if (action.equals("NotifyDecollectArticle")) {
			int articleId = intent.getIntExtra("articleId", 0);
			// Zero is the default for a missing extra, so only positive ids remove anything.
			if (articleId > 0) {
				CollectListAdapter adapter = (CollectListAdapter)listAdapter;
				adapter.removeArticle(articleId);
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Login is fixed at creation, so refresh stays disabled on every resume until the fragment
		// is recreated.
		if (!login) {
			this.disableRefresh(getActivity().getString(R.string.notLoginYet));
		}
	}
}
