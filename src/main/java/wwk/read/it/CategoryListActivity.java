/*
 * Hosts a single CategoryListFragment under the tag "fragment0" in R.id.content. On recreation the
 * fragment manager's restored instance is reused and shown instead of adding a second copy.
 * showNewCount asks that fragment to redraw its list.
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class CategoryListActivity extends BaseFragmentActivity
{	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment);
		setDefaultFragment();
	}
	
	CategoryListFragment categoryFragment;
	
	private void setDefaultFragment() 
	{ 
        FragmentManager manager = getSupportFragmentManager();  
        categoryFragment = 
        		(CategoryListFragment)manager.findFragmentByTag("fragment0");
        // Null means no earlier instance under this tag, so a new fragment is added; otherwise the
        // restored one is reused.
        if (categoryFragment == null)
        {
        	categoryFragment = new CategoryListFragment();
        	FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content, categoryFragment, "fragment0");
            transaction.commit();
        }
       else
        {
        	FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(categoryFragment);
            transaction.commit();
        }  
    }
	
	public void showNewCount()
	{
		// Relies on categoryFragment having been set by onCreate.
		categoryFragment.notifyDataSetChanged();
	}
}
