/*
 * Shows one article-list fragment built from the static articleList, starting at the "index"
 * extra, or 0 if it is absent. The articles come from that shared field, not from the intent.
 * Pressing back finishes the activity with a dismiss animation.
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import wwk.common.util.SysUtil;
import wwk.read.it.adapter.SimpleArticleListAdapter;
import wwk.read.it.data.Article;

public class SimpleArticleListActivity extends BaseFragmentActivity {

	/**
	 * Shared by all instances. When it is null, the adapter starts empty.
	 */
	public static List<Article> articleList;
	private SimpleArticleListFragment fragment;
	private int currentIndex;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysUtil.setNoTitle(this);
		Intent intent = getIntent();
		currentIndex = intent.getIntExtra("index", 0);
		// Must come before setDefaultFragment, whose transaction places the fragment in
		// R.id.content from this layout.
		setContentView(R.layout.fragment);
		setDefaultFragment();
	}

	private void setDefaultFragment(){
		fragment = new SimpleArticleListFragment();
		// The same start index goes to both the fragment and its adapter.
		fragment.currentIndex = currentIndex;
		SimpleArticleListAdapter simpleListAdapter = new SimpleArticleListAdapter(this, currentIndex);
		if( articleList != null ){
			simpleListAdapter.addItems(articleList);
		}
		fragment.setListAdapter(simpleListAdapter);
		
		FragmentManager fm = getSupportFragmentManager();
    	FragmentTransaction transaction = fm.beginTransaction();
    	// Replaces the fragment restored after a re-creation, which has no adapter.
    	transaction.replace(R.id.content, fragment, "fragment0");
    	transaction.commit();
	}

	@Override
	public void onBackPressed() {
		finish();
		SysUtil.runDismissAnimation(this);
	}
}
