/*
 * Static entry points for the host app; each method forwards to InitImp, PosManager,
 * IMMessageSender, WvManager or PtHelper. App messages and push notifications become JSON and are
 * broadcast to every web view through WvManager, tagged "app" or "fcm". A device token given
 * before initialization is held in sToken until checkTokenStatus reports it. Toast messages are
 * JSON strings whose "type" decides between storing and showing them.
 */
package com.talrinix.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talrinix.sdk.BTIMListener;
import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.BTRiskConfigCallback;
import com.talrinix.sdk.chat.ChatConfiguration;
import com.talrinix.sdk.chat.FullScreenChatActivity;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IMMessageSender;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.helper.PtHelper;
import com.talrinix.sdk.web.WvManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BTManager {

    /**
     * Token set while the SDK was not yet initialized; cleared once reported.
     */
    private static String sToken;
    private final static String LOG_TAG = BTManager.class.getSimpleName();

    public static void init(final Context context, final String appId, final BTInitCallback callback) {
        InitImp.init(context, appId, callback);
    }

    /**
     * Only one listener is kept: registering replaces the previous one and unregister sets it to
     * null.
     */
    public static void registerIMListener(BTIMListener listener) {
        IMMessageSender.setListener(listener);
    }

    public static void unregisterIMListener() {
        IMMessageSender.setListener(null);
    }

    public static void onResume(Activity activity) {
        PosManager.getInstance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        PosManager.getInstance().onPause(activity);
    }

    /**
     * Does nothing; kept so hosts can call the full lifecycle set.
     */
    public static void onDestroy(Activity activity) {
    }

    public static void setAppLanguage(String language) {
        InitImp.setAppLanguage(language);
    }

    /**
     * Wraps the JSON as an "app" message event and posts the same string to every web view.
     */
    public static void postMessage(JSONObject json) {
        String msgEv = WvManager.getInstance().buildWvMsgEvent("app", null, json);
        WvManager.getInstance().postMessageToAllWv(msgEv);
    }

    /**
     * Text that is not a JSON object is logged and reported, and nothing is posted.
     */
    public static void postMessage(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            postMessage(jsonObject);
        } catch (JSONException t) {
            DeveloperLog.LogE("post messag exception", t);
            LrHelper.reportSdkException(null, t.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * A null or empty map is ignored; each entry is copied under its own key and posted as an
     * "fcm" event. Any exception is reported, not thrown.
     */
    public static void setReceiveNotification(Map<String, String> notification) {
        try {
            if (notification == null || notification.isEmpty()) {
                return;
            }
            Set<String> keys = notification.keySet();
            JSONObject json = new JSONObject();
            for (String key : keys) {
                json.put(key, notification.get(key));
            }

            String msgEv = WvManager.getInstance().buildWvMsgEvent("fcm", null, json);
            WvManager.getInstance().postMessageToAllWv(msgEv);
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * After init the token is reported at once; before it only the latest token is held, so an
     * earlier one is overwritten.
     */
    public static void setDeviceToken(String token) {
        if (InitImp.isInit()) {
            PtHelper.report(token);
        } else {
            sToken = token;
        }
    }

    /**
     * Reports the held token once and clears it, so a second call does nothing.
     */
    public static void checkTokenStatus() {
        if (!TextUtils.isEmpty(sToken)) {
            PtHelper.report(sToken);
            sToken = null;
        }
    }

    /**
     * {"type":3,...} is stored via setToastMessage; any other type, e.g. {"type":1}, is shown now.
     * Invalid JSON or a missing type shows nothing.
     */
    public static void toastMessage(Context context, String message, int duration) {
        DeveloperLog.LogD("BTManager", String.format("toastMessage %s start", message));
        Integer type = splitToastMsgType(message);
        if (type == null) {
            return;
        } else if (type == 3) {
            InitImp.setToastMessage(message, duration);
        } else {
            InitImp.toastMessage(context, message, duration);
            DeveloperLog.LogD("BTManager", String.format("toastMessage %s end", message));
        }
    }

    public static void riskConfig(final BTRiskConfigCallback callback) {
        InitImp.riskConfig(callback);
    }

    public static void setToastMessage(String message, int duration) {
        InitImp.setToastMessage(message, duration);
    }

    /**
     * Returns null if the text is not JSON or lacks "type"; a non-numeric type becomes 0 through
     * optInt and so takes the show path.
     */
    private static Integer splitToastMsgType(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (!jsonObject.has("type")) {
                String errorMsg = "toast message dose not contain type";
                DeveloperLog.LogD(LOG_TAG, errorMsg);
                LrHelper.reportSdkException(null, errorMsg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                return null;
            }
            return jsonObject.optInt("type");
        } catch (JSONException e) {
            DeveloperLog.LogD(LOG_TAG, String.format("split toastMessage type exception, %s", e.getLocalizedMessage()));
            LrHelper.reportSdkException(null, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return null;
        }
    }

    /**
     * The chat library class is looked up by name first; if absent the call logs and returns
     * without opening anything. Otherwise the shared ChatConfiguration is filled and
     * FullScreenChatActivity is started, so activity must not be null.
     */
    public static void startChat(Activity activity, String licenceNumber, String groupID, String username, String email, final HashMap<String, String> params) {
        try {
            Class.forName("com.livechatinc.inappchat.ChatWindowView");
        } catch (ClassNotFoundException e) {
            DeveloperLog.LogD("BTManager", "startChat, exception: " + e.toString());
            return;
        }
        ChatConfiguration.getInstance().licenceNumber(licenceNumber)
                .groupId(groupID)
                .visitorName(username)
                .visitorEmail(email)
                .customParams(params);
        Intent intent = new Intent(activity, FullScreenChatActivity.class);
        activity.startActivity(intent);
    }
}
