/*
 * Lets the user edit an extract's text and send it to the server. Submit rejects empty or
 * unchanged text, shows a waiting dialog and calls RequestManager.submitExtract. The response
 * callback reads success and message, replaces extractItem.content only on success, and passes the
 * outcome through WeakHandler to handleMessage. The handler is also registered with
 * NotificationCenter from onCreate until onDestroy.
 */
package wwk.read.it;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import wwk.common.handler.HandlerInterface;
import wwk.common.handler.WeakHandler;
import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.JsonUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.data.ExtractItem;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

/**
 * Edits extractItem.content. The caller must set extractItem before the view is created, since
 * onCreateView reads it; a recreated fragment takes it back from its saved state.
 */
public class ExtractEditFragment extends BaseSupportFragment implements HandlerInterface {
	private NavigationBar navigationBar;
	private View contentView;
	private EditText editText;
	public ExtractItem extractItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Takes back the item written by onSaveInstanceState; on a first creation the caller's
			// assignment stands.
			extractItem = (ExtractItem) savedInstanceState.getSerializable("extractItem");
		}

		handler = new WeakHandler(this);
		// Paired with removeHandler in onDestroy; without that removal the center would keep
		// delivering to this handler.
		NotificationCenter.defaultCenter().addHandlerWithDefaultNotificationName(handler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = onCustomCreateView(inflater, container, R.layout.extract_edit);

		final Activity activity = this.getActivity();
		final TheApplication app = (TheApplication) activity.getApplication();
		navigationBar = (NavigationBar) view.findViewById(R.id.navBar);
		navigationBar.setTitle(getString(R.string.editExtract));
		navigationBar.setBackButton(R.layout.common_nav_back_button, this.getActivity());

		Button rightButton = (Button) navigationBar.addRightButton(R.layout.common_button);
		rightButton.setText(getString(R.string.submit));
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declared final so the response callback can store exactly the submitted text.
				final String tempContent = editText.getText().toString();
				if (tempContent.length() == 0) {
					CustomDialog.showToast(activity, "内容不能为空");
					return;
				}
				// Text equal to the current content, for example unchanged "abc", only shows a
				// toast and sends no request.
				if (tempContent.equals(extractItem.content)) {
					CustomDialog.showToast(activity, "未修改内容");
					return;
				}
				
				RequestManager.showWaitingDialog(activity);
				RequestManager.submitExtract(activity, app.appData, extractItem.articleId, extractItem.extractId, tempContent, new HttpResponseInterface() {
					@Override
					public void onHttpResponsed(HttpEngine httpEngine, HttpResponseData response) {
						// Reads the response without a null check, so a response object is
						// required here.
						String responseString = response.getString();
						boolean success = false;
						String message = null;
						if (responseString != null) {
							JSONObject json = JsonUtil.createJsonObject(responseString);
							// Uses the current value, false, as the default when the key is
							// missing.
							success = JsonUtil.getBoolean(json, "success", success);
							message = JsonUtil.getString(json, "message");

							if (success) {
								// Updated only on success, so a failed submit leaves the item as
								// it was.
								extractItem.content = tempContent;
							}
						}

						Message msg = new Message();
						// arg1 carries the outcome as 1 or 0. obj carries the server's message,
						// which may be null.
						msg.arg1 = success ? 1 : 0;
						msg.obj = message;
						handler.sendMessage(msg);
					}
				});
			}
		});

		contentView = view.findViewById(R.id.content);
		editText = (EditText) view.findViewById(R.id.editText);
		// extractItem must be non-null here; see the class comment.
		editText.setText(extractItem.content);
		
		this.setSkinColor();

		return view;
	}

	@Override
	protected void setSkinColor() {
		super.setSkinColor();

		int appBgColor = SkinManager.getColor("bgColor");
		int textColor = SkinManager.getColor("textColor");
        int dividerColor = SkinManager.getColor("dividerColor");
        int navBgColor = SkinManager.getColor("navBgColor");

		editText.setTextColor(textColor);

		navigationBar.setBackgroundColor(navBgColor);
		contentView.setBackgroundColor(appBgColor);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the item when the fragment is recreated.
		outState.putSerializable("extractItem", extractItem);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard the EditText may have opened before the screen goes away.
		SysUtil.hideKeyboard(this.getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationCenter.defaultCenter().removeHandler(handler);
	}


	@Override
	protected void onSkinChanged() {
		this.setSkinColor();
	}
	
	private WeakHandler handler;
	@Override
	public void handleMessage(Message msg) {
		// The waiting dialog is hidden whatever the outcome. On success the list is told through
		// NotifyExtractModified and the screen closes. On failure the server's message (or a
		// default) is shown and the edited text stays in place.
		boolean success = msg.arg1 == 1;

		RequestManager.hideWaitingDialog();

		Activity activity = this.getActivity();
		// A fragment that was detached while the request ran has no screen left to update.
		if (activity == null) {
			return;
		}
		if (success) {
			Intent intent = new Intent("NotifyExtractModified");
			activity.sendBroadcast(intent);
			
			activity.onBackPressed();
		} else {
			CustomDialog.showToast(activity, msg.obj != null ? (String) msg.obj : "提交失败");
		}
	}
}
