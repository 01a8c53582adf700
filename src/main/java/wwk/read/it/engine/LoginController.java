/*
 * Logs the user in, either through a dialog or automatically with saved credentials, and applies
 * the server's reply to the shared account data. showLogin and checkAutoLogin both start the
 * request through RequestManager.submitLogin and keep its HttpEngine, which also blocks a second
 * concurrent login. onHttpResponsed clears it and hands the reply to processLoginResponse. That
 * method updates contextData and exports it, then posts the offer sync, read-times check, toast
 * and success broadcast to the main thread.
 */
package wwk.read.it.engine;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.sqlite.SqliteUtil;
import wwk.common.util.JsonUtil;
import wwk.common.widget.CustomDialog;
import wwk.read.it.R;
import wwk.read.it.data.AppData;
import wwk.read.it.data.MessageType;

public class LoginController implements HttpResponseInterface {
    private HttpEngine httpEngine;

    private Context context;
    private AppData appData;
    private SqliteUtil sqliteUtil;


    public LoginController(Context context, AppData appData, SqliteUtil sqliteUtil) {
        this.context = context;
        this.appData = appData;
        this.sqliteUtil = sqliteUtil;
    }

    public void showLogin(Context context) {

        // A login still in flight blocks a new one, and the user only gets a wait message.
        if (this.httpEngine != null) {
            CustomDialog.showToast(context, "正在登录，请稍候...");
            return;
        }

        if (this.appData.contextData.login) {
            return;
        }

        String title = context.getString(R.string.login);
        // The buffers are prefilled with saved credentials and read back after showLoginDialog
        // returns, so they carry what the user entered.
        StringBuffer username = new StringBuffer();
        StringBuffer password = new StringBuffer();
        if (this.appData.contextData.username != null) {
            username.append(this.appData.contextData.username);
        }
        if (this.appData.contextData.password != null) {
            password.append(this.appData.contextData.password);
        }
        boolean confirmed = CustomDialog.showLoginDialog(context, title, R.layout.common_login_dialog, username, password);
        if (confirmed) {
            int userId = this.appData.contextData.userId;
            String usernameString = username.toString();
            String passwordString = password.toString();
            // Either field empty stops the login with a toast, and nothing is stored or sent.
            if (usernameString == null || passwordString == null
                    || usernameString.length() == 0 || passwordString.length() == 0) {
                CustomDialog.showToast(context, "用户名或密码不能为空");
            }
            else {

                // Credentials go into contextData before the request is sent and stay there
                // whatever the server answers.
                this.appData.contextData.username = usernameString;
                this.appData.contextData.password = passwordString;

                this.httpEngine = RequestManager.submitLogin(context, this.appData, userId, usernameString, passwordString, this);
            }
        }
    }

    /**
     * Returns true only when the saved username and password are both non-empty and a request was
     * sent; a login already in flight also returns false.
     */
    public boolean checkAutoLogin() {
        if (this.httpEngine != null) {
            return false;
        }

        boolean canLogin = true;

        String username = this.appData.contextData.username;
        String password = this.appData.contextData.password;
        if (username == null || password == null || username.length() <= 0 || password.length() <= 0) {
            canLogin = false;
        }
        else {
            int userId = this.appData.contextData.userId;
            this.httpEngine = RequestManager.submitLogin(context, this.appData, userId, username, password, this);
            // Tagged with AutoLoginTag; onHttpResponsed compares data.tag with it to decide
            // whether the login was automatic.
            this.httpEngine.tag = AutoLoginTag;
        }

        return canLogin;
    }

    public void processLoginResponse(final HttpResponseData data, final boolean autoLogin) {
        boolean success = false;
        String message = null;

        String resultString = data.getString();
        if (resultString != null) {
            JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
            success = JsonUtil.getBoolean(jsonObject, "success", false);
            if (success) {
                // Missing userInfo numbers fall back to 0; email alone is left unchanged when the
                // reply's value is null or empty.
                JSONObject userInfoJsonObject = JsonUtil.getJsonObject(jsonObject, "userInfo");
                int authority = JsonUtil.getInt(userInfoJsonObject, "authority", 0);
                int userId = JsonUtil.getInt(userInfoJsonObject, "userId", 0);
                String email = JsonUtil.getString(userInfoJsonObject, "email");
                int gender = JsonUtil.getInt(userInfoJsonObject, "gender", 0);
                String introduction = JsonUtil.getString(userInfoJsonObject, "introduction");
                String headPortrait = JsonUtil.getString(userInfoJsonObject, "headPortrait");

                this.appData.contextData.userId = userId;
                if (email != null && email.length() > 0) {
                    this.appData.contextData.email = email;
                }
                this.appData.contextData.gender = gender;
                this.appData.contextData.authority = authority;
                this.appData.contextData.headPortrait = headPortrait;
                this.appData.contextData.introduction = introduction;
                this.appData.contextData.login = success;
                this.appData.contextData.exportAccountData();
            }
            else {
                // A rejected login resets userId to 0 but leaves the login flag and stored
                // credentials as they were.
                this.appData.contextData.userId = 0;
                this.appData.contextData.exportAccountData();
            }

            message = JsonUtil.getString(jsonObject, "message");
        }

        // The server's message is shown if present, otherwise a fixed failure text.
        String toast = message;
        if (toast == null) {
            toast = "登录失败";
        }
        final String toastMessage = toast;

        final boolean loginSuccess = success;

        // Runs on the main looper's thread; the offer sync and read-times check follow every
        // reply, successful or not.
        new Handler(this.context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                OfferManager.synOffer(context, appData);
                RequestManager.checkSubmitReadTimes(context, appData, sqliteUtil);

                // Automatic logins stay silent, so only dialog logins show the toast.
                if (!autoLogin)
                    {CustomDialog.showToast(context, toastMessage);}

                if (loginSuccess) {
                    // Only a successful login sends the NotifyLoginSuccess broadcast.
                    Intent intent = new Intent(MessageType.NotifyLoginSuccess);
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public void onHttpResponsed(HttpEngine request, HttpResponseData data) {
        // Cleared before processing so showLogin and checkAutoLogin can start a new request.
        this.httpEngine = null;

        this.processLoginResponse(data, AutoLoginTag == data.tag);
    }


    /**
     * Tag value marking automatic login requests.
     */
    private final int AutoLoginTag = 1;
}
