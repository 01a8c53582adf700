package wwk.read.it;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import wwk.read.it.adapter.HistoryListAdapter;

public class HistoryListFragment extends ArticleNavListFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentActivity activity = getActivity();

		HistoryListAdapter listAdapter = new HistoryListAdapter(activity);
		this.setListAdapter(listAdapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		// history list update notification
		if (msg.what == 1013) {
			// Any other message is handled only by the superclass.
			HistoryListAdapter listAdapter = (HistoryListAdapter) this.getListAdapter();
			listAdapter.requestRefresh();
		}
	}
}
