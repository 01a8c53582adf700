/*
 * Receives push service callbacks and mostly logs them. A successful bind reports the device's
 * channel id to the server. A clicked notification turns the article in its custom content into an
 * Article kept in ArticleFragment.tempPushArticle, then opens the main screen, or the splash
 * screen when the app is not running. Message and notification-arrival callbacks log and parse
 * their custom content, while the tag and unbind callbacks only log. Malformed custom JSON is
 * printed and never stops a callback.
 */
package wwk.read.it.engine;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import wwk.common.util.SysUtil;
import wwk.read.it.ArticleFragment;
import wwk.read.it.MainTabActivity;
import wwk.read.it.SplashActivity;
import wwk.read.it.data.AppData;
import wwk.read.it.data.Article;

public class MyPushMessageReceiver extends PushMessageReceiver {
    /** TAG to Log */
    public static final String TAG = "MyPushMessageReceiver";

    /**
     * 绑定请求的结果回调。绑定成功时上报channel id。
     *
     * @param context
     *            BroadcastReceiver的执行Context
     * @param errorCode
     *            绑定接口返回值，0 - 成功
     * @param appid
     *            应用id。errorCode非0时为null
     * @param userId
     *            应用user id。errorCode非0时为null
     * @param channelId
     *            应用channel id。errorCode非0时为null
     * @param requestId
     *            向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // The whole bind result is logged on one line, including failures where the ids may be
        // null.
        String responseString = "onBind errorCode=" + errorCode + " appid=" + appid + " userId=" + userId + " channelId=" + channelId + " requestId=" + requestId;
        Log.d(TAG, responseString);

        // 绑定成功，上报设备信息
        if (errorCode == 0) {
            // Only errorCode 0 reports the channel id, using the shared AppData.instance() and
            // null as the last argument.
            RequestManager.submitDeviceInfo(context, AppData.instance(), channelId, null);
            Log.d(TAG, "绑定成功");
        }
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString  自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // 自定义内容获取方式，mykey对应透传消息推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                // Custom content that is not valid JSON throws JSONException here, which is only
                // printed.
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString  自定义内容,为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        String notifyString = "onNotificationArrived  title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // 自定义内容获取方式，mykey对应通知推送时自定义内容中设置的键
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                // Parsed the same way as in onMessage, and a failure is printed and ignored.
                customJson = new JSONObject(customContentString);
                if (!customJson.isNull("mykey")) {
                    customJson.getString("mykey");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString  自定义内容,为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // 自定义内容中的article为推送的文章
        if (!TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                // A missing or wrongly typed field under article throws JSONException, which skips
                // the article but still opens an activity below.
                customJson = new JSONObject(customContentString);

                if (!customJson.isNull("article")) {
                                JSONObject articleJson = customJson.getJSONObject("article");
                                if (articleJson != null) {
                                    int id = articleJson.getInt("id");
                                    // Ids of 0 or less leave tempPushArticle unchanged.
                                    if (id > 0) {
                                        int catecode = articleJson.getInt("catecode");
                                        String href = articleJson.getString("href");
                                        String time = articleJson.getString("time");

                                        // The notification's title and description become the
                                        // article's title and brief description, while id,
                                        // catecode, href and time come from the JSON.
                                        Article article = new Article();
                                        article.title = title;
                                        article.href = href;
                                        article.briefDesc = description;
                                        article.articleId = id;
                                        article.categoryCode = catecode;
                                        article.datetime = time;

                                        // Kept in a static field; nothing in the intents below
                                        // carries the article.
                                        ArticleFragment.tempPushArticle = article;
                                    }
                                }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 应用已运行时直接打开主界面，否则从启动页进入
        if (SysUtil.isAppRunning(context, "wwk.read.it")) {
            // A running app, checked by package name, goes straight to MainTabActivity.
            Intent intent = new Intent();
            intent.setClass(context.getApplicationContext(), MainTabActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
        else {
            // When the app is not running, the launch goes through SplashActivity instead.
            Intent intent = new Intent();
            intent.setClass(context.getApplicationContext(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags 设置成功的tag
     * @param failTags 设置失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags,
                          List<String> failTags, String requestId) {
        // Tag results are only logged, and nothing here reacts to failed tags.
        String responseString = "onSetTags errorCode=" + errorCode + " sucessTags=" + sucessTags
                + " failTags=" + failTags + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags 成功删除的tag
     * @param failTags 删除失败的tag
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode, List<String> sucessTags,
                          List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode + " sucessTags=" + sucessTags
                + " failTags=" + failTags + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags 当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        // Logs only the error code and tags, leaving out requestId.
        String responseString = "onListTags errorCode=" + errorCode + " tags=" + tags;
        Log.d(TAG, responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode + " requestId = " + requestId;
        Log.d(TAG, responseString);

        // Unbinding only logs, and no device info is sent here.
        if (errorCode == 0) {
            Log.d(TAG, "解绑成功");
        }
    }
}
