/*
 * Serves one screen for both creating an account and editing the logged-in one, chosen by the
 * login flag in the application's shared context data. onCreate picks the title, button label,
 * visible fields and hints for that mode. The right button then runs register or editRegister,
 * which check the fields in a fixed order, stop at the first failure with a toast and focus, and
 * otherwise show a waiting dialog and send the request with this activity as callback.
 * onHttpResponsed parses the JSON reply, on success copies the form into the context data and
 * exports it, then after a delay closes the dialog and either leaves the screen or refocuses a
 * field.
 */
package wwk.read.it;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import info.hoang8f.android.segmented.SegmentedGroup;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.util.JsonUtil;
import wwk.common.util.SysUtil;
import wwk.common.widget.CustomDialog;
import wwk.common.widget.NavigationBar;
import wwk.read.it.engine.OfferManager;
import wwk.read.it.engine.RequestManager;
import wwk.read.it.engine.SkinManager;
import wwk.read.it.engine.TheApplication;

public class RegisterActivity extends BaseActivity implements HttpResponseInterface, RadioGroup.OnCheckedChangeListener {
	/**
	 * Limits count characters of the trimmed input: usernames may be 2 to 20 and passwords 6 to
	 * 20, since RegisterMaxLength caps both.
	 */
	private final int RegisterUserNameMinLength = 2;
	private final int RegisterPasswordMinLength = 6;
	private final int RegisterMaxLength = 20;
	/**
	 * Set on the register request only, so onHttpResponsed can tell the register reply from the
	 * edit reply by comparing responseData.tag with it.
	 */
	private final int RegisterTag = 1;
	/**
	 * -1 means no gender chosen yet, and both submit paths refuse to send until the segmented
	 * control has set it to 0 or 1.
	 */
	private int gender = -1;
	private NavigationBar navigationBar;
	private EditText usernameEt;
	private EditText oldPasswordEt;
	private EditText passwordEt;
	private EditText rePasswordEt;
	private EditText emailEt;
	private EditText introEt;
	private SegmentedGroup segView;
	private Button rightButton;
	private Dialog waitingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		final TheApplication theApp = (TheApplication) getApplication();

		// The login flag decides the mode: logged in means editing the current account, otherwise
		// registering a new one.
		int navTitle = theApp.appData.contextData.login ? R.string.edit : R.string.register;

		navigationBar = (NavigationBar) this.findViewById(R.id.navBar);
		navigationBar.setTitle(this.getString(navTitle));
		navigationBar.setBackButton(R.layout.common_nav_back_button, this);
		int title = theApp.appData.contextData.login ? R.string.save : R.string.submit;

		// set a right button
		rightButton = (Button) navigationBar.addRightButton(R.layout.common_button);
		rightButton.setText(this.getString(title));
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read again at click time rather than copied at creation, so the
				// action follows the current value.
				if (theApp.appData.contextData.login) {
					RegisterActivity.this.editRegister();
				} else {
					RegisterActivity.this.register();
				}
			}

		});

		usernameEt = (EditText) this.findViewById(R.id.username);
		oldPasswordEt = (EditText) this.findViewById(R.id.oldpassword);
		passwordEt = (EditText) this.findViewById(R.id.password);
		rePasswordEt = (EditText) this.findViewById(R.id.repassword);
		emailEt = (EditText) this.findViewById(R.id.email);
		introEt = (EditText) this.findViewById(R.id.intro);
		segView = (SegmentedGroup) this.findViewById(R.id.gender_seg);
		segView.setOnCheckedChangeListener(this);

		// Only a stored gender of 0 or more is preselected. Checking the button also fires
		// onCheckedChanged, which yields the same value.
		if (theApp.appData.contextData.gender >= 0) {
			gender = theApp.appData.contextData.gender;
			segView.check(this.segIdWithSegIndex(gender));
		}

		// Email and introduction are prefilled in both modes from the stored account data.
		emailEt.setText(theApp.appData.contextData.email);
		introEt.setText(theApp.appData.contextData.introduction);
		introEt.setHint("个人简介（可选，如技术经验等）");

		// Edit mode hides the username, which cannot be changed here, and marks the new password
		// as optional. Register mode hides the old-password field instead.
		if (theApp.appData.contextData.login) {
			usernameEt.setVisibility(View.GONE);
			passwordEt.setHint("新密码（可选，6-20个字符）");
			rePasswordEt.setHint("确认密码（可选）");
		} else {
			oldPasswordEt.setVisibility(View.GONE);
			passwordEt.setHint("密码（6-20个字符）");
			rePasswordEt.setHint("确认密码");
		}

		// Runs last because it colours every field bound above.
		setSkinColor();
	}

	@Override
	public void onBackPressed() {
		// Also used to leave the screen after a successful submit.
		this.finish();
		SysUtil.runDismissAnimation(this);
	}

	@Override
	protected void setSkinColor() {
		super.setSkinColor();

		// Colours are looked up by key on each call, so onSkinChanged can reapply them after a
		// skin switch.
		int navBgColor = SkinManager.getColor("navBgColor");
		int bgColor = SkinManager.getColor("bgColor");
		int textColor = SkinManager.getColor("textColor");

		navigationBar.setBackgroundColor(navBgColor);
		this.getWindow().getDecorView().setBackgroundColor(bgColor);
		usernameEt.setTextColor(textColor);
		oldPasswordEt.setTextColor(textColor);
		passwordEt.setTextColor(textColor);
		rePasswordEt.setTextColor(textColor);
		emailEt.setTextColor(textColor);
		introEt.setTextColor(textColor);
	}

	@Override
	protected void onSkinChanged() {
		this.setSkinColor();
	}

	private void register() {
		TheApplication application = (TheApplication) this.getApplication();

		String username = usernameEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();
		String rePassword = rePasswordEt.getText().toString().trim();
		String email = emailEt.getText().toString().trim();
		String intro = introEt.getText().toString().trim();

		// Each check shows a toast, focuses the offending field and returns before any request is
		// sent. For example "a" fails here, "ab" passes.
		if (username.length() < RegisterUserNameMinLength || username.length() > RegisterMaxLength) {
			CustomDialog.showToast(this, "用户名" + Integer.toString(RegisterUserNameMinLength) + '-'
					+ Integer.toString(RegisterMaxLength) + "个字符");
			usernameEt.requestFocus();
			return;
		}

		// Allows only underscore, ASCII letters, digits and characters in the range U+4E00 to
		// U+9FFF, so "a-b" or "a b" is rejected.
		if (!username.matches("^[_a-zA-Z0-9\\u4E00-\\u9FFF]+$")) {
			CustomDialog.showToast(this, "用户名中不能含有特殊字符");
			usernameEt.requestFocus();
			return;
		}

		if (password.length() < RegisterPasswordMinLength || password.length() > RegisterMaxLength) {
			CustomDialog.showToast(this, "密码" + Integer.toString(RegisterPasswordMinLength) + '-'
					+ Integer.toString(RegisterMaxLength) + "个字符");
			passwordEt.requestFocus();
			return;
		}
		// The password is at least 6 characters here, so this reduces to requiring that the
		// confirmation matches.
		if (password.length() > 0 && !password.equals(rePassword)) {
			CustomDialog.showToast(this, "新密码不匹配");
			passwordEt.requestFocus();
			return;
		}

		if (email.length() == 0) {
			CustomDialog.showToast(this, "邮箱不能为空");
			emailEt.requestFocus();
			return;
		}

		// Length is checked before format, so a long address gets the length message even if
		// malformed.
		if (email.length() > 30) {
			CustomDialog.showToast(this, "邮箱最多30个字符");
			emailEt.requestFocus();
			return;
		}

		if (!email.matches("[\\w.-]+@[\\w-]+(\\.[\\w-]+)+")) {
			CustomDialog.showToast(this, "邮箱可能有误");
			emailEt.requestFocus();
			return;
		}

		// No focus is requested because gender comes from the segmented control, not a text field.
		if (gender < 0) {
			CustomDialog.showToast(this, "请选择性别");
			return;
		}

		waitingDialog = CustomDialog.showWaitingDialog(this, R.string.waiting, R.layout.common_waiting_dialog,
				R.anim.common_loading, R.style.common_loading_dialog);
		// The waiting dialog opens before the request starts and is dismissed in the delayed
		// Runnable of onHttpResponsed.
		RequestManager.submitRegister(application, application.appData, username, password, email, gender, intro, this).tag = RegisterTag;
	}

	private void editRegister() {
		String oldPassword = oldPasswordEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();
		String rePassword = rePasswordEt.getText().toString().trim();
		String email = emailEt.getText().toString().trim();
		String intro = introEt.getText().toString().trim();

		// The old password is required even when only the email or introduction changes.
		if (oldPassword.length() == 0) {
			CustomDialog.showToast(this, "请输入原密码");
			oldPasswordEt.requestFocus();
			return;
		}

		// An empty new password means keep the current one, so its checks run only when something
		// was typed.
		if (password.length() > 0) {
			if (password.length() < RegisterPasswordMinLength || password.length() > RegisterMaxLength) {
				CustomDialog.showToast(this, "密码" + Integer.toString(RegisterPasswordMinLength) + '-'
						+ Integer.toString(RegisterMaxLength) + "个字符");
				passwordEt.requestFocus();
				return;
			}

			if (!password.equals(rePassword)) {
				CustomDialog.showToast(this, "新密码不匹配");
				passwordEt.requestFocus();
				return;
			}

			// A new password equal to the old one is refused, e.g. old "abc123" and new "abc123".
			if (password.equals(oldPassword)) {
				CustomDialog.showToast(this, "新密码与原密码不能相同");
				passwordEt.requestFocus();
				return;
			}
		}

		if (email.length() == 0) {
			CustomDialog.showToast(this, "邮箱不能为空");
			emailEt.requestFocus();
			return;
		}

		if (email.length() > 30) {
			CustomDialog.showToast(this, "邮箱最多30个字符");
			emailEt.requestFocus();
			return;
		}

		if (!email.matches("[\\w.-]+@[\\w-]+(\\.[\\w-]+)+")) {
			CustomDialog.showToast(this, "邮箱可能有误");
			emailEt.requestFocus();
			return;
		}

		if (gender < 0) {
			CustomDialog.showToast(this, "请选择性别");
			return;
		}

		// The waiting dialog is shown before the request starts and is dismissed in the delayed
		// Runnable of onHttpResponsed.
		waitingDialog = CustomDialog.showWaitingDialog(this, R.string.waiting, R.layout.common_waiting_dialog,
				R.anim.common_loading, R.style.common_loading_dialog);
		TheApplication theApp = (TheApplication) this.getApplication();
		// The stored userId identifies which account the edit applies to.
		int userId = theApp.appData.contextData.userId;
		RequestManager.submitEditRegister(theApp, theApp.appData, userId, oldPassword, password, email, gender, intro,
				this);
	}

	@Override
	public void onHttpResponsed(HttpEngine engine, final HttpResponseData responseData) {
		final String responseText = responseData.getString();

		final TheApplication theApp = (TheApplication) this.getApplication();

		// An edit reply carries no RegisterTag, so it takes the update branch.
		final boolean isRegister = responseData.tag == RegisterTag;
		String message = null;
		boolean success = false;
		int userId = 0;

		// With no response text, success stays false and message null, so the fallback failure
		// message is shown below.
		if (responseText != null) {
			JSONObject jsonObj = JsonUtil.createJsonObject(responseText);
			message = JsonUtil.getString(jsonObj, "message");
			success = JsonUtil.getBoolean(jsonObj, "success", false);
			userId = JsonUtil.getInt(jsonObj, "userId", 0);
		}

		if (success) {
			if (isRegister) {
				// Fields are read again here and trimmed as for the request, so the stored values
				// are the ones the server got.
				String username = usernameEt.getText().toString().trim();
				String password = passwordEt.getText().toString().trim();
				String email = emailEt.getText().toString().trim();
				String intro = introEt.getText().toString().trim();

				theApp.appData.contextData.username = username;
				theApp.appData.contextData.password = password;
				theApp.appData.contextData.email = email;
				theApp.appData.contextData.gender = gender;
				theApp.appData.contextData.introduction = intro;
				theApp.appData.contextData.userId = userId;
				// Setting login to true switches later visits of this screen into edit mode.
				theApp.appData.contextData.login = true;

				theApp.appData.contextData.exportAccountData();
			} else {
				String password = passwordEt.getText().toString().trim();
				String email = emailEt.getText().toString().trim();
				String intro = introEt.getText().toString().trim();

				// Only a non-empty new password replaces the stored one, matching the rule that
				// empty means unchanged.
				if (password.length() > 0) {
					theApp.appData.contextData.password = password;
				}

				theApp.appData.contextData.email = email;
				theApp.appData.contextData.gender = gender;
				theApp.appData.contextData.introduction = intro;
				theApp.appData.contextData.exportAccountData();
			}
		}

		// A non-empty server message wins. Otherwise one of four strings is chosen by mode and
		// outcome, e.g. an edit that failed gives updateFail.
		if (message == null || message.length() == 0) {
			message = isRegister ? theApp.getString(success ? R.string.registerSuccess : R.string.registerFail)
					: theApp.getString(success ? R.string.updateSuccess : R.string.updateFail);
		}

		// Final copies let the Runnable read these values.
		final String fmessage = message;
		final boolean fsuccess = success;

		// handler 延时100毫秒
		Handler handler = new Handler(this.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				waitingDialog.dismiss();
				CustomDialog.showToast(RegisterActivity.this, fmessage);

				if (fsuccess) {
					// Only a new registration syncs offers and broadcasts NotifyLoginSuccess. Both
					// modes then leave via onBackPressed.
					if (isRegister) {
						OfferManager.synOffer(theApp, theApp.appData);

						Intent intent = new Intent("NotifyLoginSuccess");
						RegisterActivity.this.sendBroadcast(intent);
					}
					RegisterActivity.this.onBackPressed();
				} else {
					// On failure the screen stays open and focus goes back to the first field of
					// that mode's form.
					if (isRegister) {
						usernameEt.requestFocus();
					} else {
						oldPasswordEt.requestFocus();
					}
				}

			}
		}, 100);

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Keeps gender in step with the control, so the value validated and sent is always the
		// last selection.
		gender = this.segIndexWithSegId(checkedId);
	}

	/**
	 * Maps a gender index to its button id: 1 gives the female button, and 0 or any other value
	 * gives the male one.
	 */
	private int segIdWithSegIndex(int segIndex) {
		int viewId;
		switch (segIndex) {
		case 1:
			viewId = R.id.gender_female;
			break;
		default:
			viewId = R.id.gender_male;
			break;
		}
		return viewId;
	}

	/**
	 * The reverse mapping: the female button gives 1 and any other id, including the male one,
	 * gives 0.
	 */
	private int segIndexWithSegId(int segId) {
		int segIndex;
		switch (segId) {
		case R.id.gender_female:
			segIndex = 1;
			break;
		default:
			segIndex = 0;
			break;
		}
		return segIndex;
	}

}
