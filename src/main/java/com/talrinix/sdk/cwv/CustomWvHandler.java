/*
 * Routes web-view commands, each given as an event name plus a JSON payload, to the shared
 * H5CustomWebView registry. handle maps the five known names to load, show, hide, clear or close
 * actions, and forwards any other name unchanged to the message listener registered under the
 * payload's id. Loading is delegated to the registry, which calls back onLoad on this handler to
 * report "sdk_wv_load". Show, hide, clear and close look up an existing web view by id and do
 * their view work on the UI thread through BTHandler. Showing attaches the view to the registered
 * container, or starts CustomActivity when no container is available.
 */
package com.talrinix.sdk.cwv;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.view.DrawCrossMarkView;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;

public class CustomWvHandler implements H5CustomWebView.StatusListener {

    private static final String LOG_TAG = CustomWvHandler.class.getSimpleName();

    /**
     * Fallback position id for loadWv when the payload has no usable "pid" (absent, non-numeric or
     * 0).
     */
    private int mPid;

    public CustomWvHandler(int pid) {
        mPid = pid;
    }

    public void handle(Context context, final String event, final JSONObject jsonObject) {
        // The first switch turns the event name into an action code, and -1 is left for unknown
        // names so the second switch sends them to otherMethod. A null event would throw
        // NullPointerException from the string switch.
        int action = -1;
        switch (event) {
            case "loadWv":
                action = 0;
                break;
            case "showWv":
                action = 1;
                break;
            case "hideWv":
                action = 2;
                break;
            case "clearWv":
                action = 3;
                break;
            case "closeWv":
                action = 4;
                break;
        }

        switch (action) {
            case 0:
                loadWv(context, jsonObject);
                break;
            case 1:
                showWv(jsonObject);
                break;
            case 2:
                hideWv(jsonObject);
                break;
            case 3:
                clearWv(jsonObject);
                break;
            case 4:
                closeWv(jsonObject);
                break;
            default:
                otherMethod(event, jsonObject);
                break;
        }
    }

    /**
     * Called by the registry right after loadUrl has been issued on the UI thread. The registry
     * passes a null url, so only the id is used.
     */
    @Override
    public void onLoad(int id, String url) {
        H5CustomWebView.getInstance().reportEvent(id, "sdk_wv_load");
    }

    /**
     * 加载广告页面
     */
    private void loadWv(Context context, JSONObject jsonObject) {
        // The payload must be non-null here: splitId tolerates null and yields 0, but optString is
        // then called on it directly.
        int id = splitId(jsonObject);
        String url = jsonObject.optString("url");
        if (TextUtils.isEmpty(url)) {
            DeveloperLog.LogE(String.format("loadWv failed, url is empty, webview id: %d", id));
            return;
        }

        // Example: a payload of {"id":1001,"url":"..."} with no pid gives 0 here, so the pid
        // passed to the constructor is used instead.
        int pid = splitPid(jsonObject);
        if (pid == 0) {
            pid = mPid;
        }

        // Posts to the UI thread, reuses the web view already registered for the id or creates one
        // bound to pid, then calls onLoad on this handler.
        H5CustomWebView.getInstance().reload(context, id, pid, url, this);
    }

    /**
     * 显示广告页面
     *
     * @param jsonObject 广告参数
     */
    private void showWv(final JSONObject jsonObject) {

        final int id = splitId(jsonObject);
        // The container is held weakly, so it is null both before one is registered and after it
        // has been collected; either way the id is handed to CustomActivity.
        final RelativeLayout rlContainer = H5CustomWebView.getInstance().getWebviewContainer();

        if (rlContainer == null) {
            startCustomActivity(id);
        } else {
            final BTWebView webView = H5CustomWebView.getInstance().getWebView(id);
            if (webView == null) {
                DeveloperLog.LogE(String.format("get webview failed, webview id: %d", id));
                return;
            }

            // A view already in the container only needs the "showAt" message and unhiding after
            // hideWv, and no show event is reported. Otherwise addWebview attaches it and reports
            // "sdk_wv_show".
            if (webView.getParent() == rlContainer) {
                BTHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onReceivedMessage(id, "showAt", jsonObject);
                        if (webView.getVisibility() == View.GONE) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                BTHandler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addWebview(webView, id);
                    }
                });
            }
        }
    }

    /**
     * 添加到 webview 容器
     *
     * @param webView webview
     * @param id      广告 id
     */
    private void addWebview(BTWebView webView, int id) {
        // Read again on the UI thread, because the weak reference may have been cleared since
        // showWv checked it.
        RelativeLayout rlContainer = H5CustomWebView.getInstance().getWebviewContainer();
        // 页面关闭时 可能这里会为空
        if (rlContainer == null) {
            return;
        }

        boolean isNeedAdd = false;
        // If the topmost child is a DrawCrossMarkView, it is taken out and added back after the
        // web view so it stays drawn above it. For an empty container the index is -1, getChildAt
        // returns null, and the instanceof check fails.
        View crossMark = rlContainer.getChildAt(rlContainer.getChildCount() - 1);
        if (crossMark instanceof DrawCrossMarkView) {
            isNeedAdd = true;
            ((ViewGroup) crossMark.getParent()).removeView(crossMark);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // A view can have only one parent, so it is detached from any earlier one first; otherwise
        // addView throws IllegalStateException.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setVisibility(View.VISIBLE);
        rlContainer.addView(webView, params);
        if (isNeedAdd) {
            rlContainer.addView(crossMark);
        }
        H5CustomWebView.getInstance().reportEvent(id, "sdk_wv_show");
    }

    /**
     * 隐藏 webview
     *
     * @param jsonObject jsonObject
     */
    private void hideWv(final JSONObject jsonObject) {
        // Hiding only sets GONE. The view stays attached and registered, so a later showWv can
        // make it visible again through its "showAt" branch.
        final int id = CustomWvHandler.splitId(jsonObject);
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(id);
        if (webView == null) {
            DeveloperLog.LogE(String.format("get webview fail by id %d", id));
            return;
        }

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                onReceivedMessage(id, "hideWv", jsonObject);

                H5CustomWebView.getInstance().reportEvent(id, "sdk_wv_hide");
            }
        });
    }

    private void clearWv(JSONObject jsonObject) {
        int id = CustomWvHandler.splitId(jsonObject);
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(id);
        if (webView == null) {
            DeveloperLog.LogE(String.format("get webview fail by id %d", id));
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With false, only the in-memory cache is cleared and disk cache files are kept.
                webView.clearCache(false);
            }
        });
    }

    /**
     * 关闭广告
     */
    private void closeWv(final JSONObject jsonObject) {
        // Closing is final for this id: release at the end drops its listener, bridge and web
        // view, so a later show or hide for the same id logs a lookup failure.
        final int id = splitId(jsonObject);
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(id);
        if (webView == null) {
            DeveloperLog.LogE(String.format("get webview fail by id %d", id));
            return;
        }

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.GONE);
                }

                // 移除控件
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                // The listener message and the close report must come before release, because
                // release removes the listener, and reportEvent needs the bridge to find the
                // position.
                onReceivedMessage(id, "closeWv", jsonObject);

                // 上报
                H5CustomWebView.getInstance().reportEvent(id, "sdk_wv_close");
                H5CustomWebView.getInstance().release(id);
            }
        });
    }

    /**
     * Handles every event name not matched in handle and passes it through as the method name. The
     * call is a no-op when no listener is registered for the id.
     */
    private void otherMethod(String methodName, JSONObject jsonObject) {
        int id = splitId(jsonObject);
        onReceivedMessage(id, methodName, jsonObject);
    }

    /**
     * 启动 CustomActivity
     *
     * @param id 广告 id
     */
    private void startCustomActivity(int id) {
        // Uses the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
        // required to start the activity.
        DeveloperLog.LogD(LOG_TAG, String.format("launch customActivity start"));
        Intent intent = new Intent(BTUtil.getApplication(), CustomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", id);
        BTUtil.getApplication().startActivity(intent);
        DeveloperLog.LogD(LOG_TAG, String.format("launch customActivity end"));
    }

    /**
     * Messages for an id with no registered listener are dropped without logging.
     */
    private void onReceivedMessage(int id, String methodName, JSONObject jsonObject) {
        EcWebView.DispatchJsMessageListener listener = H5CustomWebView.getInstance().getMessageListener(id);
        if (listener != null) {
            listener.onReceiveMessage(methodName, jsonObject);
        }
    }

    /**
     * Returns 0 for a null payload, a missing "pid", or a value optInt cannot read as a number.
     */
    public static int splitPid(JSONObject jsonObject) {
        int pid = 0;
        if (jsonObject != null) {
            pid = jsonObject.optInt("pid");
        }

        return pid;
    }

    /**
     * Same as splitPid(JSONObject), but reads the caller's key; 0 covers null, missing or
     * non-numeric values.
     */
    public static int splitPid(JSONObject jsonObject, String key) {
        int pid = 0;
        if (jsonObject != null) {
            pid = jsonObject.optInt(key);
        }
        return pid;
    }

    /**
     * Returns 0 for a null payload or a missing or non-numeric "id", so callers then look up id 0.
     */
    public static int splitId(JSONObject jsonObject) {
        int id = 0;
        if (jsonObject != null) {
            id = jsonObject.optInt("id");
        }
        return id;
    }
}
