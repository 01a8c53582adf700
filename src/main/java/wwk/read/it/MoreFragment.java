/*
 * Shows the "more" menu as a skinned list and turns a tap on a row into an action chosen by the
 * row's item id. onCreateView builds the adapter from two server-setting flags, then setSkinColor
 * paints the navigation bar and the list. onSkinChanged repaints and rebinds the rows. A tap
 * pushes a new fragment over R.id.content onto the back stack, starts the QR or web activity, or
 * does nothing. The store row also records its first visit in a preference and sends a
 * notification.
 */
package wwk.read.it;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import wwk.common.notification.NotificationCenter;
import wwk.common.qr.QrActivity;
import wwk.common.util.FileUtil;
import wwk.common.widget.NavigationBar;
import wwk.read.it.adapter.MoreListAdapter;
import wwk.read.it.data.MessageType;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

/**
 * Rows are matched by adapter item ids that equal string resource ids, not by position, so
 * reordering the adapter does not change what a row opens.
 */
public class MoreFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener//ListView设置监听事件
{
    private NavigationBar navigationBar;

    private ListView listView;
    private MoreListAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = onCustomCreateView(inflater, container, R.layout.common_nav_list);

        final FragmentActivity activity = getActivity();

        navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
        navigationBar.setTitle(getString(R.string.more));

        TheApplication theApp = (TheApplication) getActivity().getApplicationContext();
        // The near row is offered only when the server setting forAppStoreTestHideTheNear is
        // false; showStore goes to the adapter unchanged.
        boolean showTheNearProgs = !theApp.appData.serverSetting.forAppStoreTestHideTheNear;

        listAdapter = new MoreListAdapter(activity, showTheNearProgs, theApp.appData.serverSetting.showStore);
        listView = (ListView) view.findViewById(android.R.id.list);
        // A transparent cache color hint stops the list from painting a solid color while
        // scrolling over the skin background. It is set again in setSkinColor.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // Runs after navigationBar and listView are assigned, because setSkinColor dereferences
        // both.
        setSkinColor();

        return view;
    }

    /**
     * Reads the three colors by key on every call, so calling it again after a skin change applies
     * the new skin.
     */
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
        // Must come after setDivider, which resets the divider height from the drawable's
        // intrinsic height; a ColorDrawable has none, so without this line the divider would not
        // show.
        listView.setDividerHeight(1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Repaints the fixed colors, then rebinds the rows so the adapter redraws them with the new
     * skin.
     */
    @Override
    protected void onSkinChanged()
    {
        setSkinColor();

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Public hook for the hosting activity to make the rows redraw.
     */
    public void notifyDataSetChanged()
    {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Stays null for rows that start an activity, so only the three fragment branches reach
        // the transaction at the end.
        BaseSupportFragment fragment = null;

        // 条目id为资源id
        long itemId = listAdapter.getItemId(position);
        // A row whose id matches none below does nothing.
        if (itemId == R.string.theNear)
        {
            fragment = new NearFragment();
        }
        else if (itemId == R.string.setting)
        {
            fragment = new SettingFragment();
        }
        else if (itemId == R.string.about)
        {
            fragment = new AboutFragment();
        }
        else if (itemId == R.string.qrcode)
        {
            Intent intent = new Intent(getActivity(), QrActivity.class);
            startActivity(intent);
        }
        else if (itemId == R.string.progoods)
        {
            TheApplication theApp = (TheApplication) getActivity().getApplication();
            String goodsUrl = theApp.appData.serverSetting.storeUrl;
            // A null or empty store URL makes the tap do nothing, including the visited-flag
            // update below.
            if ((goodsUrl != null) && (goodsUrl.length() > 0))
            {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", goodsUrl);
                startActivity(intent);

                // 通知已经访问过商城
                FragmentActivity context = getActivity();
                // Defaults to false when the preference has never been written.
                boolean goodsPageVisited = FileUtil.getPreferenceBoolean(context, "goodsPageVisited", false);
                // Only the first visit, as recorded in the goodsPageVisited preference, refreshes
                // the badge of tab 4. Later visits only open the page.
                if (goodsPageVisited == false)
                {
                    FileUtil.savePreference(context, "goodsPageVisited", true);
                    NotificationCenter.defaultCenter().sendMessage(MessageType.RefreshIndicate, Integer.valueOf(4));
                }
            }
        }


        if (fragment != null)
        {
            // add rather than replace keeps this list under the new fragment, and addToBackStack
            // lets Back remove the pushed fragment and show the list again.
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Enter, exit, pop-enter and pop-exit use the same two animations, so going back plays
            // the same slide as going forward.
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out, R.anim.push_left_in, R.anim.push_right_out);
            transaction.add(R.id.content, fragment, "fragment1");
            transaction.addToBackStack(null);//以后可以返回
            transaction.commit();
        }
    }
}
