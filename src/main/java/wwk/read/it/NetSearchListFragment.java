package wwk.read.it;

import android.os.Bundle;

import wwk.read.it.adapter.SearchListNetAdapter;

/**
 * Article list whose rows come from a SearchListNetAdapter, set in onCreate.
 */
public class NetSearchListFragment extends ArticleListFragment {
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setListAdapter(new SearchListNetAdapter(getActivity()));
	}
	
}
