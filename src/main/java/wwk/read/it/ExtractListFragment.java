/*
 * Lists the logged-in user's extracts. The login flag and userId are captured once in onCreate,
 * from saved state or from app data. Only a logged-in user gets an adapter and a receiver for
 * NotifyExtractModified, the action ExtractEditFragment broadcasts after a successful edit. A user
 * who is not logged in may see an ad spot, and refresh is disabled on resume. Tapping an item
 * pushes an ExtractEditFragment for it.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentTransaction;

import wwk.read.it.ad.AdController;
import wwk.read.it.adapter.ExtractListAdapter;
import wwk.read.it.data.ExtractItem;
import wwk.read.it.engine.TheApplication;

public class ExtractListFragment extends TemplateNavListFragment<ExtractItem> {
    private boolean login = false;
    private int userId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this.getActivity();
        this.setTitle(activity.getString(R.string.extract));

        if (savedInstanceState != null) {
            this.login = savedInstanceState.getBoolean("login");
            this.userId = savedInstanceState.getInt("userId");
        }
        else {
            TheApplication app = (TheApplication) activity.getApplication();
            this.login = app.appData.contextData.login;
            this.userId = app.appData.contextData.userId;
        }
        // Without login no adapter is set and no receiver is registered, so the list stays empty.
        if (this.login) {
            ExtractListAdapter listAdapter = new ExtractListAdapter(activity, userId);
            this.setListAdapter(listAdapter);
            notificationReceiver.register("NotifyExtractModified");
        }
        else {
            TheApplication app = (TheApplication) activity.getApplication();
            if (app.appData.serverSetting.showAdSpot){
                AdController.instance().showSpot(activity);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Activity activity = this.getActivity();
        TheApplication app = (TheApplication) activity.getApplication();
        // Stores the app's current login state, not the fields. A user who logged in after
        // creation is therefore treated as logged in when the fragment is recreated.
        outState.putBoolean("login", app.appData.contextData.login);
        outState.putInt("userId", app.appData.contextData.userId);
    }

    @Override
    public void onReceiveNotification(Intent intent) {
        super.onReceiveNotification(intent);
        if (intent.getAction().equals("NotifyExtractModified")) {
            // Only redraws. The edited text appears because ExtractEditFragment changed the same
            // item object this list handed it.
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.login) {
            Activity activity = this.getActivity();
            String info = activity.getString(R.string.notLoginYet);
            // Runs on every resume while the user is not logged in, disabling refresh and showing
            // the "not logged in" text.
            this.disableRefresh(info);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        //显示详情
        ExtractEditFragment extractFragment = new ExtractEditFragment();
        // Set before the transaction commits, because ExtractEditFragment reads the item in
        // onCreateView.
        extractFragment.extractItem = (ExtractItem)l.getAdapter().getItem(position);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.push_right_out);
        ft.add(R.id.content, extractFragment, "fragment_item");
        ft.addToBackStack(null);
        // Commits even after the state has been saved. The transaction may then be lost if the
        // activity is recreated.
        ft.commitAllowingStateLoss();
    }
}
