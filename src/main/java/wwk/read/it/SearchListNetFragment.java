/*
 * Shows network search results for the keywords held in its adapter, and saves and restores those
 * keywords across re-creation. It listens for the "NotifySerachNetList" action, which
 * SearchActivity broadcasts on submit when the first segment is checked.
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;

import wwk.read.it.adapter.SearchListNetAdapter;

public class SearchListNetFragment extends ArticleListFragment{

	private SearchListNetAdapter listAdapter;
	
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("keywords", listAdapter.getKeywords());
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built only when this instance has none, so a repeated onCreate keeps the
		// existing adapter.
		if( listAdapter == null ){
			listAdapter = new SearchListNetAdapter(getActivity());
		}
		if( savedInstanceState != null ){
			String keywords = savedInstanceState.getString("keywords");
			listAdapter.setKeywords(keywords);
		}
		setListAdapter(listAdapter);
		
		notificationReceiver.register("NotifySerachNetList");
	}
	
	public void onReceiveNotification( Intent intent ){
		super.onReceiveNotification(intent);
		if( intent.getAction().equals("NotifySerachNetList") ){
			String keywords = intent.getStringExtra("keywords");
			String prevkeywords = listAdapter.getKeywords();
			// Reloads unless the same non-empty keywords are already shown with results.
			if( prevkeywords == null || prevkeywords.length() == 0 ||
					!prevkeywords.equals(keywords) || listAdapter.getItemArray().size() == 0 ){
				listAdapter.setKeywords(keywords);
				pullToRefresh();
			}
		}
	}
	
	protected void onSkinChanged(){
		super.onSkinChanged();
	}
}
