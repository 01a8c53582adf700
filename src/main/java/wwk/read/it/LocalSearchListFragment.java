package wwk.read.it;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import wwk.read.it.adapter.LocalSearchAdapter;

/**
 * Article list whose rows come from a LocalSearchAdapter, set in onCreate.
 */
public class LocalSearchListFragment extends ArticleListFragment {
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		FragmentActivity act = getActivity();
		setArticleAdapter(new LocalSearchAdapter(act));
	}
	
}
