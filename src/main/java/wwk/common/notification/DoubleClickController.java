package wwk.common.notification;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 双击事件<br>
 * 使用方法：<br>
 * 1、实现OnDoubleClickListener接口<br>
 * 2、调用registerView(View view)方法注册监听<br>
 *
 */
public class DoubleClickController implements View.OnClickListener, Runnable {

	private static final int DOUBLE_CLICK_TIME = 350;
	private OnDoubleClickListener listener;
	private volatile boolean waitDouble = true;
	// The wait thread of the latest first click; an older one that wakes later does nothing.
	private volatile Thread waitThread;
	private List<View> views;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			listener.OnSingleClick((View) msg.obj);
		};
	};

	private View curView;

	public DoubleClickController(OnDoubleClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 注册点击事件
	 * @param view
	 */
	public void registerView(View view) {
		if (views == null) {
			views = new ArrayList<View>(2);
		}
		if (!views.contains(view)) {
			view.setOnClickListener(this);
			views.add(view);
		}
	}


	@Override
	public void onClick(View v) {
		if (!waitDouble) {
			waitDouble = true;
			listener.OnDoubleClick(v);
		} else {
			curView = v;
			waitDouble = false;
			waitThread = new Thread(this);
			waitThread.start();
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(DOUBLE_CLICK_TIME);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// If waitDouble is still false after the wait, and this is the latest wait, no second
		// click came. The single click is then posted to the handler's thread.
		if (!waitDouble && Thread.currentThread() == waitThread) {
			waitDouble = true;
			Message msg = handler.obtainMessage();
			msg.obj = curView;
			handler.sendMessage(msg);
		}
	}

}
