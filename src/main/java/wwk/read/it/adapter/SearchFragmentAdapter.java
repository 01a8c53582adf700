/*
 * Pages search results as two fragments, network at index 0 and local at index 1. Each fragment is
 * created the first time it is requested and kept in the array, so later getItem calls return the
 * same instance.
 */
package wwk.read.it.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import wwk.read.it.SearchListLocalFragment;
import wwk.read.it.SearchListNetFragment;

public class SearchFragmentAdapter extends FragmentPagerAdapter {
	private Fragment[] fragments = new Fragment[] { null, null };

	public SearchFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		Fragment fragment = fragments[index];
		
		if (fragment == null) {
			switch (index) {
			case 0:
				fragment = new SearchListNetFragment();
				break;
			case 1:
				fragment = new SearchListLocalFragment();
				break;
			}

			fragments[index] = fragment;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
