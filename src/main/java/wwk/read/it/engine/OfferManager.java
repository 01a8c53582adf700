/*
 * Keeps the locally earned offer in step with the server using three amounts in
 * appData.contextData: unsyning (not yet sent), syning (being sent, with a syningId) and
 * synedOffer (the server's figure). synOffer first tries submitSyningOffer, which moves unsyning
 * into syning and submits it, fetching a verify token first if none is stored. When nothing is
 * pending it falls back to requestOffer, which fetches the server offer and ad settings. The
 * static flag isSyningOffer lets only one of these requests run at a time, and submitPayOffer does
 * not check it.
 */
package wwk.read.it.engine;

import android.content.Context;
import android.os.Handler;

import wwk.common.http.HttpEngine;
import wwk.common.http.HttpResponseData;
import wwk.common.http.HttpResponseInterface;
import wwk.common.json.JSONObject;
import wwk.common.notification.NotificationCenter;
import wwk.common.util.JsonUtil;
import wwk.read.it.data.AppData;
import wwk.read.it.data.MessageType;

public class OfferManager {


    public static void synOffer(final Context context, final AppData appData) {
        if (isSyningOffer) {
            return;
        }

        // False here means no amount was pending, so the server's offer is fetched instead.
        boolean canSyncUnsuringOffer = OfferManager.submitSyningOffer(context, appData);

        if (!canSyncUnsuringOffer) {
            OfferManager.requestOffer(context, appData);
        }
    }

    public static boolean submitSyningOffer(final Context context, final AppData appData) {
        if (isSyningOffer) {
            return false;
        }

        String syningOfferDesc = appData.contextData.syningOfferDesc;
        int syningOffer = appData.contextData.syningOffer;
        // Only an empty syning slot takes the unsyning amount, so a batch already in syning is
        // resent as it is: with syning 20 and unsyning 5, 20 is sent and 5 keeps waiting.
        if (syningOffer == 0) {
            syningOffer = appData.contextData.unsyningOffer;
            syningOfferDesc = appData.contextData.unsyningOfferDesc;

            appData.contextData.syningOffer = syningOffer;
            appData.contextData.syningOfferDesc = syningOfferDesc;
            // A new batch starts with syningId 0 so a fresh id is assigned when it is sent, and
            // the move is saved at once.
            appData.contextData.syningId = 0;
            appData.contextData.resetUnsyningOffer();
            appData.contextData.save(context);
        }
        // Both amounts were 0, so nothing is sent and the flag stays unset.
        if (syningOffer == 0) {
            return false;
        }

        isSyningOffer = true;

        // Without a token the diff is not sent yet; a token request goes out first and the
        // submission is retried from its callback.
        if (appData.contextData.verifyToken == null || appData.contextData.verifyToken.length() <= 0) {
            RequestManager.requestVerifyToken(context, appData, new HttpResponseInterface() {

                @Override
                public void onHttpResponsed(HttpEngine request, HttpResponseData data) {

                    // Cleared first so the posted retry is not stopped by the guard.
                    isSyningOffer = false;

                    String resultString = data.getString();
                    if (resultString != null) {
                        JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
                        boolean success = JsonUtil.getBoolean(jsonObject, "success", false);
                        if (success) {
                            String verifyToken = JsonUtil.getString(jsonObject, "verifyToken");
                            appData.contextData.verifyToken = verifyToken;
                            appData.contextData.save(context);
                        }

                        // The retry runs only once a token is stored and is posted to the main
                        // looper; with no token it waits for the next synOffer.
                        if (appData.contextData.verifyToken != null && appData.contextData.verifyToken.length() > 0) {
                            new Handler(context.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    OfferManager.submitSyningOffer(context, appData);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            double syningId = appData.contextData.syningId;
            // An id is assigned once per batch and saved, so a resend after failure carries the
            // same id, while a new batch takes currentTimeMillis.
            if (syningId <= 0) {
                syningId = System.currentTimeMillis();
                appData.contextData.syningId = syningId;
                appData.contextData.save(context);
            }

            // userId is 0 when not logged in.
            int userId = appData.contextData.login ? appData.contextData.userId : 0;
            RequestManager.submitDiffoffer(context, appData, syningOffer, syningOfferDesc, syningId, userId, new HttpResponseInterface() {

                @Override
                public void onHttpResponsed(HttpEngine request, HttpResponseData data) {

                    isSyningOffer = false;

                    String resultString = data.getString();
                    if (resultString != null) {
                        JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
                        boolean success = JsonUtil.getBoolean(jsonObject, "success", false);
                        if (success) {
                            int synedOffer = JsonUtil.getInt(jsonObject, "offer", 0);
                            String verifyToken = JsonUtil.getString(jsonObject, "verifyToken");

                            appData.contextData.verifyToken = verifyToken;
                            // On success the server's total replaces synedOffer, and whatever
                            // built up in unsyning meanwhile becomes the next batch with syningId
                            // back at 0.
                            appData.contextData.synedOffer = synedOffer;
                            appData.contextData.syningOffer = appData.contextData.unsyningOffer;
                            appData.contextData.syningOfferDesc = appData.contextData.unsyningOfferDesc;
                            appData.contextData.syningId = 0;
                            appData.contextData.resetUnsyningOffer();
                            appData.contextData.save(context);
                        }
                        else {
                            // On failure the token is dropped so the next submission fetches a new
                            // one, while the syning amount and its id stay for resending.
                            appData.contextData.verifyToken = null;
                            appData.contextData.save(context);
                        }
                    }
                }
            });
        }

        // Returns the flag's current value, which is true unless the response callback has already
        // cleared it.
        return isSyningOffer;
    }

    public static void requestOffer(final Context context, final AppData appData) {
        if (isSyningOffer) {
            return;
        }

        isSyningOffer = true;

        int userId = appData.contextData.login ? appData.contextData.userId : 0;
        RequestManager.requestOffer(context, appData, userId, new HttpResponseInterface() {

            @Override
            public void onHttpResponsed(HttpEngine request, HttpResponseData data) {
                String resultString = data.getString();
                if (resultString != null) {
                    JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
                    boolean success = JsonUtil.getBoolean(jsonObject, "success", false);
                    if (success) {
                        int offer = JsonUtil.getInt(jsonObject, "offer", 0);
                        double adExpireTime = JsonUtil.getDouble(jsonObject, "adExpireTime", 0);
                        boolean adExpirePermanent = JsonUtil.getBoolean(jsonObject, "adExpirePermanent", false);

                        appData.contextData.synedOffer = offer;
                        // The stored expiry only moves later, except that a server value of 0 or
                        // less always overwrites it: stored 500 with server 300 keeps 500, and
                        // with server 0 it becomes 0.
                        if (appData.contextData.adExpireTime < adExpireTime || adExpireTime <= 0) {
                            appData.contextData.adExpireTime = adExpireTime;
                        }
                        appData.contextData.adExpirePermanent = adExpirePermanent;

                        appData.contextData.save(context);

                        // When contextData says no ads, both server ad flags are turned off.
                        // RemoveAdBanner is sent whenever the banner ends up disabled.
                        if (!appData.contextData.isShowAd()) {
                            appData.serverSetting.showAdBanner = false;
                            appData.serverSetting.showAdSpot = false;
                        }

                        if (!appData.serverSetting.showAdBanner) {
                            NotificationCenter.defaultCenter().sendMessage(MessageType.RemoveAdBanner);
                        }
                    }
                }

                // Cleared after every reply, including null bodies and replies without success.
                isSyningOffer = false;
            }
        });
    }

    public static void submitPayOffer(
            final TheApplication theApp,
            int payType,
            int amount
    ) {
        final AppData appData = theApp.appData;
        // Unlike the other requests this one ignores isSyningOffer, and on success only synedOffer
        // changes and is saved.
        RequestManager.submitPayOffer(theApp, theApp.appData, payType, amount, new HttpResponseInterface() {
            @Override
            public void onHttpResponsed(HttpEngine request, HttpResponseData data) {
                String resultString = data.getString();
                if (resultString != null) {
                    JSONObject jsonObject = JsonUtil.createJsonObject(resultString);
                    boolean success = JsonUtil.getBoolean(jsonObject, "success", false);
                    if (success) {
                        int synedOffer = JsonUtil.getInt(jsonObject, "offer", 0);
                        appData.contextData.synedOffer = synedOffer;
                        appData.contextData.save(theApp);
                    }
                }
            }
        });
    }

    /**
     * Set true when a request starts and false in its callback; while true, synOffer,
     * submitSyningOffer and requestOffer return early without sending.
     */
    private static boolean isSyningOffer = false;
}
