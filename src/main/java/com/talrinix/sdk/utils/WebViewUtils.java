/*
 * Builds event objects with buildEventData and appendEventData, turns them into a javascript: URL
 * with buildScript, and runs it in a web view on the main thread with sendEvent. release detaches
 * a web view from its parent and destroys it.
 */
package com.talrinix.sdk.utils;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.web.BTWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events the SDK sends to web content: {"event": name, ...data} handed to the page's window.onSdkEvent.
 */
public class WebViewUtils {

    public static void appendEventData(JSONObject jsonObject, String key, Object value) throws JSONException {
        jsonObject.put(key, value);
    }

    public static JSONObject buildEventData(String eventName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("event", eventName);
        return jsonObject;
    }

    public static String buildScript(JSONObject eventData) {
        // The && guard skips the call when the page defines no onSdkEvent; for example, event "x"
        // gives javascript:window.onSdkEvent&&window.onSdkEvent({"event":"x"});
        return "javascript:window.onSdkEvent&&window.onSdkEvent(" + eventData.toString() + ");";
    }

    public static void sendEvent(final BTWebView webView, final String script) {
        // A null web view or an empty script does nothing.
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }

    public static void release(BTWebView webView) {
        if (webView == null) {
            return;
        }
        // Detached before destroy so no layout keeps a destroyed view.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
