/*
 * Shows the personal menu list with a left button and a right button whose labels follow the login
 * flag in the application's context data. Logging in runs through a LoginController created on
 * first use, either from the right button or, on each resume while logged out, as an auto-login
 * check. A NotifyLoginSuccess notification then refreshes the title and labels. Logging out asks
 * first, clears the session and the stored account, and forces the ad offer to be fetched again.
 * Tapping a row pushes a fragment over R.id.content onto the back stack, and three rows require a
 * login.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.PersonalListAdapter;
import wwk.read.it.data.ContextData;
import wwk.read.it.engine.LoginController;
import wwk.read.it.engine.OfferManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class PersonalFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener
{
    private NavigationBar navigationBar;

    private Button leftButton;
    private Button rightButton;

    private ListView listView;
    private PersonalListAdapter listAdapter;

    /**
     * Created by whichever of showLogin or onResume needs it first, then reused.
     */
    private LoginController loginController;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered before the view exists; the action is handled in onReceiveNotification.
        notificationReceiver.register("NotifyLoginSuccess");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);

        final Activity activity = getActivity();
        final TheApplication theApp = (TheApplication) activity.getApplication();

        navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
        navigationBar.setTitle(getString(R.string.personal));

        // left button
        leftButton = (Button) navigationBar.setLeftButton(R.layout.common_button);
        leftButton.setText(getString(R.string.register));
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(activity, RegisterActivity.class);
                startActivity(intent);

                // Plays the present-style transition for the activity just started.
                SysUtil.runPresentAnimation(activity);
            }
        });

        // right button
        rightButton = (Button) navigationBar.addRightButton(R.layout.common_button);
        rightButton.setText(getString(R.string.login));
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Decided by the login flag at tap time, not by the label the button currently
                // shows.
                if (theApp.appData.contextData.login == false)
                {
                    showLogin();
                }
                else
                {
                    showLogout();
                }
            }
        });

        // The cost-offer row is shown only when costAdExpirePerMonth is above 0, so a value of 0
        // or less hides it.
        boolean showCostOffer = theApp.appData.serverSetting.costAdExpirePerMonth > 0;
        listAdapter = new PersonalListAdapter(activity, showCostOffer);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        setSkinColor();

        // Replaces the default labels set above with the right ones when the user is already
        // logged in.
        showPersoalInfo();

        return view;
    }

    private void showLogin()
    {
        // Built lazily from the application's data and database helper, so no controller exists
        // until a login is needed.
        if (loginController == null)
        {
            TheApplication theApp = (TheApplication) getActivity().getApplication();
            loginController = new LoginController(theApp, theApp.appData, theApp.sqliteUtil);
        }

        loginController.showLogin(getActivity());
    }

    private void showLogout()
    {
        final Activity activity = getActivity();

        // Nothing is cleared unless the user confirms.
        boolean logout = CustomDialog.showQueryDialog(activity, activity.getString(R.string.queryLogout));
        if (logout == true)
        {
            TheApplication theApp = (TheApplication) activity.getApplication();

            ContextData contextData = theApp.appData.contextData;
            // Both the in-memory session and the stored account are cleared.
            contextData.resetLoginData();

            ContextData.deletePersistentAccount();

            // 强制重新拉取广告计划
            theApp.appData.contextData.synedOffer = 0;
            OfferManager.requestOffer(theApp, theApp.appData);

            // Posted to the main looper, so the relabel runs after the current work on that
            // thread, with the cleared login flag.
            new Handler(activity.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    showPersoalInfo();
                }
            });
        }
    }

    private void showPersoalInfo()
    {
        TheApplication theApp = (TheApplication) getActivity().getApplication();

        // Logged in, the title shows the username and the buttons read edit and logout; logged
        // out, the default title comes back with register and login.
        if (theApp.appData.contextData.login == true)
        {
            navigationBar.setTitle(theApp.appData.contextData.username);

            leftButton.setText(getString(R.string.edit));
            rightButton.setText(getString(R.string.logout));
        }
        else
        {
            navigationBar.setTitle(getString(R.string.personal));

            leftButton.setText(getString(R.string.register));
            rightButton.setText(getString(R.string.login));
        }
    }

    @Override
    protected void setSkinColor()
    {
        super.setSkinColor();

        int bgColor = SkinManager.getColor("bgColor");
        int dividerColor = SkinManager.getColor("dividerColor");
        int navBgColor = SkinManager.getColor("navBgColor");

        navigationBar.setBackgroundColor(navBgColor);
        listView.setBackgroundColor(bgColor);

        ColorDrawable drawable = new ColorDrawable(dividerColor);
        listView.setDivider(drawable);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(1);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each resume while logged out runs an auto-login check; when logged in, nothing is
        // requested.
        TheApplication theApp = (TheApplication) getActivity().getApplication();
        if (theApp.appData.contextData.login == false)
        {
            if (loginController == null)
            {
                loginController = new LoginController(theApp, theApp.appData, theApp.sqliteUtil);
            }

            loginController.checkAutoLogin();
        }
    }

    @Override
    protected void onSkinChanged()
    {
        setSkinColor();

        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onReceiveNotification(Intent intent)
    {
        super.onReceiveNotification(intent);

        String action = intent.getAction();
        // The base class handles the notification first, and only NotifyLoginSuccess is acted on
        // here.
        if (action.equals("NotifyLoginSuccess") == true)
        {
            showPersoalInfo();
        }
    }

    /**
     * Called by PersonalActivity.refreshList to redraw the rows.
     */
    public void notifyDataSetChanged()
    {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final Activity activity = getActivity();
        TheApplication theApp = (TheApplication) activity.getApplication();

        BaseSupportFragment fragment = null;

        // Rows are chosen by position, so the adapter must keep this order: 0 history, 1
        // collection, 2 own comments, 3 extract list, 4 points. Any other position does nothing.
        switch (position)
        {
            case 0:
            {
                HistoryListFragment flist = new HistoryListFragment();
                flist.setTitle(activity.getString(R.string.history));

                fragment = flist;
            }
            break;

            case 1:
            {
                // Cases 1 to 3 need a login; without one, a short centered toast appears and no
                // fragment is pushed.
                if (theApp.appData.contextData.login)
                {
                    fragment = new CollectListFragment();
                }
                else
                {
                    Toast toast = Toast.makeText(theApp, theApp.getString(R.string.notLoginYet), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
            break;

            case 2:
            {
                if (theApp.appData.contextData.login)
                {
                    UserCommentListFragment flist = new UserCommentListFragment();
                    // The comment list is scoped to the logged-in user's id.
                    flist.userId = theApp.appData.contextData.userId;

                    fragment = flist;
                }
                else
                {
                    Toast toast = Toast.makeText(theApp, theApp.getString(R.string.notLoginYet), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
            break;

            case 3:
            {
                if (theApp.appData.contextData.login)
                {
                    fragment = new ExtractListFragment();
                }
                else
                {
                    Toast toast = Toast.makeText(theApp, theApp.getString(R.string.notLoginYet), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
            break;

            case 4:
            {
                fragment = new PointsFragment();
            }
            break;

            default:
            break;
        }

        // Same push as in the more menu: add keeps this list under the new fragment, and Back pops
        // it again.
        if (fragment != null)
        {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.push_right_out);
            transaction.add(R.id.content, fragment, "fragment1");
            transaction.addToBackStack(null);//以后可以返回
            transaction.commit();
        }
    }
}
