package wwk.read.it;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import wwk.read.it.adapter.NetSearchAdapter;

/**
 * Article list whose rows come from a NetSearchAdapter, set in onCreate.
 */
public class NetSearchListFragment extends ArticleListFragment {
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		FragmentActivity act = getActivity();
		setArticleAdapter(new NetSearchAdapter(act));
	}
	
}
