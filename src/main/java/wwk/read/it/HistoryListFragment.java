/*
 * Shows the reading history through a HistoryListAdapter. After the base class has handled a
 * message, a ReadHisCleared message makes the adapter refresh, so a cleared history no longer
 * shows old entries.
 */
package wwk.read.it;

import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import wwk.read.it.adapter.HistoryListAdapter;
import wwk.read.it.data.MessageType;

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
		
		if (msg.what == MessageType.ReadHisCleared) {
			HistoryListAdapter listAdapter = (HistoryListAdapter) this.getListAdapter();
			listAdapter.requestRefresh();
		}
	}
}
