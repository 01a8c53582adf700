/*
 * Activity base that listens for the skin broadcast from creation to destruction and routes Back:
 * an activity embedded in a parent defers to it, otherwise the platform default runs. popBack and
 * popBackHome act on the support fragment back stack.
 */
package wwk.read.it;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import wwk.common.notification.NotificationReceiver;
import wwk.common.notification.NotificationReceiverDelegate;

/**
 * Base of the tab activities: calls onSkinChanged on "NotifySkinChanged" and pops its fragment
 * back stack for MainTabActivity. Subclasses call setSkinColor themselves once their views exist.
 */
public class BaseFragmentActivity extends FragmentActivity implements NotificationReceiverDelegate
{
	protected NotificationReceiver notificationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created and registered in onCreate and unregistered in onDestroy, so skin notices reach
		// only live activities.
		notificationReceiver = new NotificationReceiver(this, this);
		notificationReceiver.register("NotifySkinChanged");
	}

	@Override
	public void onReceiveNotification(Intent notice)
	{
		if (notice.getAction().equals("NotifySkinChanged"))
		{
			onSkinChanged();
		}
	}

	protected void setSkinColor()
	{
	}

	protected void onSkinChanged()
	{
	}

	/**
	 * Pops one fragment; false when the back stack is empty.
	 */
	public boolean popBack()
	{
		FragmentManager manager = getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0)
		{
			manager.popBackStack();
			return true;
		}
		return false;
	}

	/**
	 * Pops down to the root fragment.
	 */
	public void popBackHome()
	{
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and an empty stack is a
		// no-op; the pop runs asynchronously.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * Inside a tab, Back is MainTabActivity's.
	 */
	@Override
	public void onBackPressed()
	{
		// getParent() is set only for an activity embedded in another one, so a tab's Back reaches
		// its host.
		if (getParent() != null)
		{
			getParent().onBackPressed();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		notificationReceiver.unregisterAll();
	}
}
