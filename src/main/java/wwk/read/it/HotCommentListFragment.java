/*
 * Lists articles through a HotListAdapter set to hotType 1 in onCreate. From the second onResume
 * onward, it calls checkSetListAdapterResponsed whenever the adapter has no request in progress.
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import wwk.read.it.adapter.HotListAdapter;

public class HotCommentListFragment extends ArticleListFragment {
	
	/**
	 * This stays false until the first onResume ends, so the first resume skips the check.
	 */
	private boolean isResumed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity context = getActivity();
		HotListAdapter listAdapter = new HotListAdapter(context);
		listAdapter.hotType = 1;
		setListAdapter(listAdapter);
	}
	
	@Override
	public void onResume() {
        super.onResume();
        HotListAdapter adapter = (HotListAdapter)getListAdapter();
        // The check is skipped while a request is still running.
        if(isResumed && !adapter.isRequesting()) {
        	checkSetListAdapterResponsed();
        }
        isResumed = true;
	}
}
