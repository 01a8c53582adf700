/*
 * Backs the three home pages with fragments made the first time each page is asked for and kept
 * afterwards. Page 0 holds favourite articles, page 1 the hot-read list and page 2 the hot-comment
 * list.
 */
package wwk.read.it.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import wwk.read.it.FavArticleListFragment;
import wwk.read.it.HotCommentListFragment;
import wwk.read.it.HotReadListFragment;

public class HomeFragmentAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments = {null, null, null};
    
	public HomeFragmentAdapter(FragmentManager fm) {
		super(fm);
	}
	
	@Override
    public int getCount() {
        return fragments.length;
    }
	
	@Override
    public Fragment getItem(int position) {
		// Each fragment is built once and cached in the array, so a later call for the same
		// position returns the same instance.
		Fragment fragment = fragments[position];
		if ( fragment == null ) {
			switch ( position ) {
			case 0:
				fragment = new FavArticleListFragment();
				break;
			case 1:
				fragment = new HotReadListFragment();
				break;
			case 2:
				fragment = new HotCommentListFragment();
				break;
			}
			
			fragments[position] = fragment;
		}

		return fragment;
    }	
}
