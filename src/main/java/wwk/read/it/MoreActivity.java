/*
 * Hosts a single MoreFragment in R.id.content, and the main tab activity calls it to refresh its
 * list.
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MoreActivity extends BaseFragmentActivity{
	
	private MoreFragment moreFragment;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment);
		
		setDefaultFragment();		
	}
	
	private void setDefaultFragment(){

		FragmentManager fragmentManager = this.getSupportFragmentManager();
		
		// The tag is looked up first, so a fragment restored after the activity is recreated is
		// shown instead of a second one being added.
		moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("fragment0");
		if(moreFragment == null)
		{
			moreFragment = new MoreFragment();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.content, moreFragment, "fragment0");
			fragmentTransaction.commit();
		}
		else
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.show(moreFragment);
			fragmentTransaction.commit();
		}
	}
	
	public void refreshList()
	{
		// moreFragment is set in onCreate, so this works once the activity has been created.
		moreFragment.notifyDataSetChanged();
	}
}
