/*
 * Runs a bottom popup where the user types and sends a comment on the article in articleId. The
 * constructor builds the layout once and wires the close button, send button and tap outside.
 * showReplyView wraps it in a new PopupWindow each time and raises the keyboard. sendReply posts
 * the trimmed text with this controller as callback and opens a waiting dialog. onHttpResponsed
 * reads the success flag and posts it to WeakHandler, which handles it on the thread that created
 * the controller. popupWindow is shared state that showReplyView sets and the close paths clear,
 * so closing needs an earlier showReplyView call.
 */
package wwk.read.it;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import wwk.common.block.BlockOInterface;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class ReplyController implements HttpResponseInterface {
	private Activity context;
	private ImageButton closeButton;
	private ImageButton sendButton;
	private EditText editText;
	private RelativeLayout theLayout;
	private View theView;
	private PopupWindow popupWindow;
	/**
	 * Set by the caller before sending, and passed with each comment.
	 */
	public int articleId;
	/**
	 * Holds the controller only weakly, so a pending reply message does not keep it alive.
	 */
	private WeakHandler handler;
	private Dialog waitingDialog;
	/**
	 * Optional callback, invoked with true only after a successful send.
	 */
	private BlockOInterface responseInterface;

	public ReplyController(Activity context) {
		this.context = context;

		// Outer container filling the popup, with the reply view pinned to its bottom. A tap on
		// the container outside that view dismisses the popup.
		theLayout = new RelativeLayout(this.context);
		handler = new WeakHandler(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// sub view
		theView = LayoutInflater.from(this.context).inflate(R.layout.reply, null);

		editText = (EditText) theView.findViewById(R.id.editText);

		closeButton = (ImageButton) theView.findViewById(R.id.close);
		sendButton = (ImageButton) theView.findViewById(R.id.send);

		// set action for close button
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clearing the field lets the reply handler see that the popup is already gone.
				popupWindow.dismiss();
				popupWindow = null;
			}
		});

		// set action for send button
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReply();
			}
		});

		theLayout.addView(theView, lp);

		// add cancel listener
		theLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		});

		this.setSkinColor();
	}

	public void showReplyView(ViewGroup group) {
		// A new PopupWindow is made on each call, while the content is always the same theLayout
		// built once in the constructor.
		this.popupWindow = new PopupWindow(group.getContext());

		this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Semi-transparent black backdrop with alpha 100 of 255.
		this.popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
		this.popupWindow.setClippingEnabled(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setAnimationStyle(R.style.PopupAnimation);
		this.popupWindow.setContentView(theLayout);
		this.popupWindow.update();
		this.popupWindow.showAtLocation(group, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// show the soft keyboard for the reply text
		InputMethodManager inputMetghodManager = (InputMethodManager) group.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMetghodManager.showSoftInput(editText, 0);
		inputMetghodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void setText(String text) {
		editText.setText(text);
	}

	/**
	 * Colours and icons are looked up by key on each call, so onSkinChanged can reapply them after
	 * a skin switch.
	 */
	protected void setSkinColor() {
		int bgColor = SkinManager.getColor("bgColor");
		int textColor = SkinManager.getColor("textColor");

		// sub view
		theView.setBackgroundColor(bgColor);
		editText.setTextColor(textColor);
		SkinManager.setDrawable(this.closeButton, "close.png");
		SkinManager.setDrawable(this.sendButton, "send.png");
	}

	public void setResponseBlock(BlockOInterface responseInterface) {
		this.responseInterface = responseInterface;
	}

	public void onSkinChanged() {
		this.setSkinColor();
	}

	private void sendReply() {
		String comment = editText.getText().toString().trim();

		// Empty or whitespace-only text is ignored: no request and no waiting dialog.
		if (comment.length() > 0) {
			TheApplication application = (TheApplication) context.getApplication();
			int userId = application.appData.contextData.userId;
			RequestManager.submitComment(application, application.appData, userId, articleId, comment, this);

			// Dismissed in WeakHandler.handleMessage once the reply arrives.
			waitingDialog = CustomDialog.showWaitingDialog(context, R.string.waiting,
					R.layout.common_waiting_dialog, R.anim.common_loading, R.style.common_loading_dialog);
		}
	}

	@Override
	public void onHttpResponsed(HttpEngine engine, final HttpResponseData responseData) {
		final String responseText = responseData.getString();

		JSONObject json = JsonUtil.createJsonObject(responseText);
		// Falls back to false, so a reply without a success flag counts as a failure.
		boolean isSuccess = JsonUtil.getBoolean(json, "success", false);

		Message message = new Message();
		// The flag travels as a boxed Boolean in obj, and handleMessage unboxes it.
		message.obj = isSuccess;
		this.handler.sendMessage(message);
	}

	private static class WeakHandler extends Handler {
		private WeakReference<Object> mObjWeakRef;

		/**
		 * Takes the controller as a plain Object and casts it back in handleMessage.
		 */
		public WeakHandler(Object objWeakRef) {
			mObjWeakRef = new WeakReference<Object>(objWeakRef);
		}

		private Object getObjWeakRef() {
			return mObjWeakRef.get();
		}

		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);

			ReplyController controller = (ReplyController) getObjWeakRef();

			controller.waitingDialog.dismiss();

			TheApplication application = (TheApplication) controller.context.getApplication();
			boolean success = (Boolean) message.obj;
			// On success the text is cleared, the popup closed (unless the user closed it already)
			// and the block called with true. On failure the popup and its text stay so the user
			// can resend.
			if (success) {
				controller.editText.setText(null);
				if (controller.popupWindow != null) {
					controller.popupWindow.dismiss();
					controller.popupWindow = null;
				}
				CustomDialog.showInfoDialog(controller.context, application.getString(R.string.sendSuccess));

				if (controller.responseInterface != null) {
					controller.responseInterface.onBlockCallBack(success);
				}
			} else {
				CustomDialog.showInfoDialog(controller.context, application.getString(R.string.sendFail));
			}
		}
	}

}
