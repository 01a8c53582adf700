/*
 * Wraps a BroadcastReceiver around a delegate. register builds one IntentFilter from one or more
 * actions and registers this receiver with the stored context. onReceive hands each matching
 * Intent to the delegate, and unregisterAll removes the receiver.
 */
package wwk.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 广播接收器，此类作为BroadcastReceiver的替代用途。通过指定的delegate，返回Intent对象
 * 
 *
 */
public class NotificationReceiver extends BroadcastReceiver {

	private NotificationReceiverDelegate delegate;

	private Context context;

	/**
	 * 广播接收器，此类作为BroadcastReceiver的替代用途。通过指定的delegate，返回Intent对象
	 * 
	 * @param receiverDelegate
	 *            广播接收者的代理对象
	 */
	public NotificationReceiver(Context context,NotificationReceiverDelegate receiverDelegate) {
		this.context = context;
		this.delegate = receiverDelegate;
	}

	/**
	 * 注册广播
	 * 
	 * @param action
	 *            消息名
	 * @param actions
	 *            其他消息名
	 */
	public void register(String action, String... actions) {

		IntentFilter filter = new IntentFilter(action);
		for (int i = 0; i < actions.length; i++) {
			filter.addAction(actions[i]);
		}
		context.registerReceiver(this, filter);
	}

	/**
	 * 注销所有注册过的广播
	 */
	public void unregisterAll() {
		// Every register call adds a filter to this same receiver object, so this single call
		// drops all of them.
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no delegate, received intents are dropped.
		if (delegate != null) {
			delegate.onReceiveNotification(intent);
		}
	}
}
