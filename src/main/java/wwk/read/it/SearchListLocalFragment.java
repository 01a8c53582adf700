/*
 * Shows local search results for the keywords held in its adapter, and saves and restores those
 * keywords across re-creation. It listens for the "NotifySerachLocalList" action, which
 * SearchActivity broadcasts on submit when the second segment is checked.
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;

import wwk.read.it.adapter.SearchListLocalAdapter;

public class SearchListLocalFragment extends ArticleListFragment{

	private SearchListLocalAdapter listAdapter;
	
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("keywords", listAdapter.getKeywords());
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if( listAdapter == null ){
			listAdapter = new SearchListLocalAdapter(getActivity());
		}
		if( savedInstanceState != null ){
			String keywords = savedInstanceState.getString("keywords");
			listAdapter.setKeywords(keywords);
		}
		setListAdapter(listAdapter);
		
		notificationReceiver.register("NotifySerachLocalList");
	}
	
	public void onReceiveNotification( Intent intent ){
		super.onReceiveNotification(intent);
		if( intent.getAction().equals("NotifySerachLocalList") ){
			String keywords = intent.getStringExtra("keywords");
			String prevkeywords = listAdapter.getKeywords();
			// Reloads only when no keywords are held, the keywords differ, or the list is empty.
			// Sending the same keywords again while results are shown leaves the list alone.
			if( prevkeywords == null || prevkeywords.length() == 0 || 
					!prevkeywords.equals(keywords) || listAdapter.getItemArray().size() == 0 ){
				listAdapter.setKeywords(keywords);
				pullToRefresh();
			}
		}
	}
}
