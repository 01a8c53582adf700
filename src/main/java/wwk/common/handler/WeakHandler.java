/*
 * Handler bound to the main looper that reaches its target only through a weak reference, so
 * queued messages do not keep the target alive; once it is collected, messages are dropped
 * silently.
 */
package wwk.common.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler on the main looper that passes each message to its target while the target lives.
 */
public class WeakHandler extends Handler {

	private WeakReference<HandlerInterface> target;

	public WeakHandler(HandlerInterface target) {
		super(Looper.getMainLooper());
		this.target = new WeakReference<HandlerInterface>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		HandlerInterface handlerInterface = target.get();
		if (handlerInterface != null) {
			handlerInterface.handleMessage(msg);
		}
	}
}
