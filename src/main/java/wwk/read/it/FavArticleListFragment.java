/*
 * Shows the favorite articles by giving an ArticleListAdapter the app's favCategoryCode. The first
 * resume is skipped through isResumed. Each later resume calls checkSetListAdapterResponsed, but
 * only while the adapter has no request running.
 */
package wwk.read.it;

import android.app.Activity;
import android.os.Bundle;

import wwk.read.it.adapter.ArticleListAdapter;
import wwk.read.it.engine.TheApplication;

public class FavArticleListFragment extends ArticleListFragment {
    private boolean isResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this.getActivity();
        TheApplication app = (TheApplication) activity.getApplication();
        int categoryCode = app.favCategoryCode;
        ArticleListAdapter listAdapter = new ArticleListAdapter(activity, categoryCode);
        this.setListAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        ArticleListAdapter listAdapter = (ArticleListAdapter)this.getListAdapter();
        if (this.isResumed && !listAdapter.isRequesting()) {
            this.checkSetListAdapterResponsed();
        }
        this.isResumed = true;
    }
}
