/*
 * Hosts the personal screen. It inflates a single-container layout and places a PersonalFragment
 * tagged fragment0 there, reusing the instance the fragment manager restored if one exists.
 * refreshList forwards to that fragment's adapter.
 */
package wwk.read.it;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PersonalActivity extends BaseFragmentActivity
{
    private PersonalFragment personalFragment;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment);

        setDefaultFragment();
    }

    private void setDefaultFragment()
    {
        // 我们一版的default fragment
        FragmentManager fragmentManager = getSupportFragmentManager();

        // After the activity is recreated, the manager restores the fragment by its tag; adding a
        // new one then would stack a duplicate on top.
        personalFragment = (PersonalFragment) fragmentManager.findFragmentByTag("fragment0");
        if (personalFragment == null)
        {
            personalFragment = new PersonalFragment();

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.content, personalFragment, "fragment0");

            transaction.commit();
        }
        else
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.show(personalFragment);

            transaction.commit();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Valid only after onCreate, which assigns personalFragment.
     */
    public void refreshList()
    {
        personalFragment.notifyDataSetChanged();
    }
}
