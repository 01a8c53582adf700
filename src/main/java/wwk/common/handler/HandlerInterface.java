/*
 * Callback interface that a WeakHandler forwards each main-looper message to.
 */
package wwk.common.handler;

import android.os.Message;

/**
 * Receives the messages of a WeakHandler.
 */
public interface HandlerInterface {
	void handleMessage(Message msg);
}
