package wwk.read.it;

import android.os.Bundle;

import wwk.read.it.adapter.SearchListLocalAdapter;

/**
 * Article list whose rows come from a SearchListLocalAdapter, set in onCreate.
 */
public class LocalSearchListFragment extends ArticleListFragment {
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setListAdapter(new SearchListLocalAdapter(getActivity()));
	}
	
}
