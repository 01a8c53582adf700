package wwk.common.notification;

import android.content.Intent;

/**
 * 接收消息通知的委托
 *
 */
public interface NotificationReceiverDelegate {
	/**
	 * 消息接收。
	 * 
	 * @param intent
	 *            Intent对象
	 */
	void onReceiveNotification(Intent intent);
}
