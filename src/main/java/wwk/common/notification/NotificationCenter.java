/*
 * Routes integer messages to Android Handlers grouped under notification names. Handlers are added
 * under a name, and from outside only under the default name. sendMessage looks up that name's
 * list and posts a fresh Message to each handler, so each message arrives on its handler's own
 * thread. A single instance is created lazily and shared through defaultCenter.
 */
package wwk.common.notification;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息通知中心<br>
 */
public class NotificationCenter {
	/**
	 * 消息处理器<br>
	 * key表示通知名<br>
	 */
	private HashMap<String, ArrayList<Handler>> messageHandlerMap;
	private static NotificationCenter notificationCenter;

	private static String defaultNotificationName = "defaultNotificationName";

	private NotificationCenter() {
		messageHandlerMap = new HashMap<String, ArrayList<Handler>>(1);
	}

	/**
	 * 获取通知中心中，当前可用的通知中心。<br>
	 */
	public static NotificationCenter defaultCenter() {
		if (notificationCenter == null) {
			notificationCenter = new NotificationCenter();
		}
		return notificationCenter;
	}

	/**
	 * 添加消息处理者<br>
	 * 
	 * @param handler
	 *            消息处理者<br>
	 */
	public void addHandlerWithDefaultNotificationName(Handler handler) {
		addHandler(handler, defaultNotificationName);
	}

	private void addHandler(Handler handler, String notificationName) {

		ArrayList<Handler> list;
		if (messageHandlerMap.containsKey(notificationName)) {
			list = messageHandlerMap.get(notificationName);
		}else {
			list = new ArrayList<Handler>(2);
			messageHandlerMap.put(notificationName, list);
		}
		
		// There is no duplicate check, so a handler added twice gets each message twice, and one
		// removeHandler call removes only its first occurrence.
		list.add(handler);
	}

	/**
	 * 移除使用默认消息通道(按照notificationName方式通知)的handler。
	 * 
	 * @param handler
	 */
	public void removeHandler(Handler handler) {
		removeHandler(handler, defaultNotificationName);
	}
	
	/**
	 * 移除使用指定消息通道(按照notificationName方式通知)的handler。
	 * 
	 * @param handler
	 */
	public void removeHandler(Handler handler, String notificationName) {
		// An unknown name, or a handler not in the list, is ignored, and the list stays in the map
		// even when it becomes empty.
		if (messageHandlerMap.containsKey(notificationName)) {
			messageHandlerMap.get(notificationName).remove(handler);
		}
	}

	/**
	 * 清空通知中心所有信息通道。<br>
	 */
	public void clear() {
		messageHandlerMap.clear();
	}

	public void sendMessage(int what) {
		sendMessage(what, null, defaultNotificationName);
	}

	public void sendMessage(int what, Object obj) {
		sendMessage(what, obj, defaultNotificationName);
	}
	
	public void sendMessage(int what, Object obj, String notificationName) {

		if (messageHandlerMap.containsKey(notificationName)) {
			ArrayList<Handler> list = messageHandlerMap.get(notificationName);
			for (Handler handler : list) {
				// Each handler needs its own Message because one Message cannot sit in two queues
				// at once; obj is passed to every receiver as the same reference.
				Message message = new Message();
				message.what = what;
				message.obj = obj;
				handler.sendMessage(message);
			}
		}
	}
}
