package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import wwk.common.notification.NotificationReceiver;
import wwk.common.notification.NotificationReceiverDelegate;

/**
 * Calls onSkinChanged on "NotifySkinChanged". Subclasses call setSkinColor themselves once their
 * views exist.
 */
public class BaseActivity extends Activity implements NotificationReceiverDelegate
{
	protected NotificationReceiver notificationReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		notificationReceiver.unregisterAll();
	}
}
