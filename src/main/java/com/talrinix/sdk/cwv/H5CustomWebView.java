/*
 * Keeps a process-wide registry of custom web views keyed by integer id, storing each view with
 * its JS bridge and an optional message listener in three concurrent maps. The private init
 * creates a BTWebView bound to a position id, registers it with WvManager, and gives it a bridge
 * whose JsMsgListener forwards page messages to the listener stored under the same id. The reload
 * overloads load content on the UI thread, and release(id) tears down all three entries. The
 * display container is held in a weak reference guarded by a single-permit semaphore. Events go to
 * LrHelper together with the position resolved from the bridge's pid.
 */
package com.talrinix.sdk.cwv;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrinix.sdk.DelayPositionStatusListener;
import com.talrinix.sdk.core.DelayPositionManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;
import com.talrinix.sdk.web.WvManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class H5CustomWebView {

    private static final String LOG_TAG = H5CustomWebView.class.getSimpleName();

    /**
     * Single permit, used as a lock around reads and writes of containerReference.
     */
    private Semaphore mutex;
    /**
     * Weak, so the registry does not keep a layout alive; get returns null before any container is
     * set or after it is collected.
     */
    private WeakReference<RelativeLayout> containerReference;
    /**
     * ConcurrentHashMap rejects null values, so a null listener passed to
     * setDispatchMessageListener throws NullPointerException.
     */
    private Map<Integer, BTWebView> mWebViews;
    private Map<Integer, BTJsBridge> mJsBridges;
    private Map<Integer, EcWebView.DispatchJsMessageListener> mListeners;

    private H5CustomWebView() {
        mutex = new Semaphore(1);

        containerReference = new WeakReference<RelativeLayout>(null);

        mWebViews = new ConcurrentHashMap<>();
        mJsBridges = new ConcurrentHashMap<>();
        mListeners = new ConcurrentHashMap<>();
    }

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class.
     */
    private static final class H5CWVHolder {
        private static final H5CustomWebView INSTANCE = new H5CustomWebView();
    }

    public static H5CustomWebView getInstance() {
        return H5CWVHolder.INSTANCE;
    }

    public void setWebviewContainer(RelativeLayout container) {
        try {
            // If interrupted while waiting, the permit is never taken, the container is left
            // unchanged, and the error is logged.
            mutex.acquire();
            containerReference = new WeakReference<>(container);
            mutex.release();
        } catch (InterruptedException e) {
            DeveloperLog.LogE(LOG_TAG, "setWebviewContainer exception, " + e.getLocalizedMessage());
        }
    }

    public RelativeLayout getWebviewContainer() {
        // Returns null if the wait is interrupted, which callers treat the same as no container.
        RelativeLayout rlContainer = null;
        try {
            mutex.acquire();
            rlContainer = containerReference.get();
            mutex.release();
        } catch (InterruptedException e) {
            DeveloperLog.LogE(LOG_TAG, "getWebviewContainer exception, " + e.getLocalizedMessage());
        }

        return rlContainer;
    }

    public BTWebView getWebView(int id) {
        return mWebViews.get(id);
    }

    public void setDispatchMessageListener(int id, EcWebView.DispatchJsMessageListener listener) {
        mListeners.put(id, listener);
    }

    public EcWebView.DispatchJsMessageListener getMessageListener(int id) {
        return mListeners.get(id);
    }

    /**
     * 加载H5素材
     */
    public void reload(final Context context, final int id, final int pid, final String url, final StatusListener statusListener) { // 主线程
        // Runs on the UI thread, where the web view is created and used. Example: the first call
        // for id 1001 creates the view through init with the given pid. Later calls reuse it and
        // ignore pid. onLoad fires as soon as loadUrl has been issued, not when the page finishes.
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BTWebView wv = mWebViews.get(id);
                if (wv == null) {
                    wv = init(context, id, pid);
                }
                wv.loadUrl(url);
                wv.clearHistory();
                if (statusListener != null) {
                    statusListener.onLoad(id, null);
                }
            }
        });
    }

    /**
     * Creates the web view of a delay position; the position is its bridge's message listener.
     */
    public void init(final Context context, final int posId, final DelayPositionStatusListener listener) {
        // For delay positions, the web view id equals the position id. The listener is notified
        // even when the view already existed.
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebViews.get(posId) == null) {
                    init(context, posId, posId);
                    // The bridge was just stored by init, so it is present. Its JsMsgListener is
                    // replaced with the delay position from DelayPositionManager, so page messages
                    // for this id go there instead of mListeners.
                    mJsBridges.get(posId).setMessageListener(DelayPositionManager.getInstance().get(posId));
                }
                if (listener != null) {
                    listener.onNewComplete(posId, null);
                }
            }
        });
    }

    /**
     * Loads the creative of a delay position into its web view.
     */
    public void reload(final Pos pos, final DelayPositionStatusListener listener) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports "webview not found" instead of loading when init has not created the
                // view yet, and null on success.
                BTWebView wv = mWebViews.get(pos.getId());
                if (wv == null) {
                    if (listener != null) {
                        listener.onLoadComplete(pos.getId(), "webview not found");
                    }
                    return;
                }
                // HTML creatives load the file content as data, with the position url as base URL.
                // Any other mime type treats the file value itself as a URL.
                if ("text/html".equalsIgnoreCase(pos.getMimeType())) {
                    wv.loadDataWithBaseURL(pos.getUrl(), pos.getFile(), "text/html", "utf-8", null);
                } else {
                    wv.loadUrl(pos.getFile());
                }
                wv.clearHistory();
                if (listener != null) {
                    listener.onLoadComplete(pos.getId(), null);
                }
            }
        });
    }

    public BTJsBridge getJsBridge(int id) {
        return mJsBridges.get(id);
    }

    /**
     * 素材释放
     */
    public void release(int id) {

        // Tears down the listener, then the bridge, then the view. An unknown id leaves all three
        // maps untouched.
        if (mListeners.containsKey(id)) {
            mListeners.remove(id);
        }

        if (mJsBridges.containsKey(id)) {
            BTJsBridge bridge = mJsBridges.get(id);
            if (bridge != null) {
                bridge.release();
            }
            mJsBridges.remove(id);
        }

        BTWebView webView = mWebViews.get(id);
        if (webView != null) {
            // The view is detached from its parent before WebViewUtils.release and before its map
            // entry is removed.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            WebViewUtils.release(webView);
            mWebViews.remove(id);
        }
    }

    /**
     * Returns false when no bridge is registered for the id.
     */
    public boolean isHideCloseCalled(int id) {
        BTJsBridge jsBridge = mJsBridges.get(id);
        if (jsBridge != null) {
            return jsBridge.isHideCloseCalled();
        }
        return false;
    }

    /**
     * Sends the same event once for every currently registered web view id.
     */
    public void reportEvent(String event) {
        for (Integer key: mWebViews.keySet()) {
            if (key == null) {
                continue;
            }

            reportEvent(key, event);
        }
    }

    public void reportEvent(int id, String event) {
        reportEvent(id, event, 0L);
    }

    public void reportEvent(int id, String event, long duration) {
        DeveloperLog.LogD(LOG_TAG, String.format("reportEvent, event: %s", event));
        JSONObject obj;
        // A nonzero duration adds a data object. Example: reportEvent(1001, "sdk_wv_close", 1500)
        // builds {"event":"sdk_wv_close","tid":"sdk","data":{"dur":1500}}, while a duration of 0
        // gives only event and tid.
        obj = duration != 0 ? buildCloseEvent(event, duration) : buildEvent(event);
        if (obj == null) {
            return;
        }
        Pos position = null;
        // With no bridge for the id, the position stays null and is passed to LrHelper that way.
        BTJsBridge jsBridge = mJsBridges.get(id);
        if (jsBridge != null) {
            int pid = jsBridge.getPid();
            position = PosManager.getInstance().getPosition(pid);
        }

        LrHelper.report(position, obj);
    }

    /**
     * The key set is a live view of the concurrent map, and its weakly consistent iterator
     * tolerates release(key) removing entries during the loop.
     */
    public void release() {
        Set<Integer> keys = mWebViews.keySet();
        if (keys == null) {
            return;
        }

        for (Integer key: keys) {
            release(key);
        }
    }


    /**
     * Returns the pid the bridge was created with, or 0 when the id has no bridge.
     */
    public int getPositionId(int id) {
        BTJsBridge jsBridge = mJsBridges.get(id);
        if (jsBridge != null) {
            return jsBridge.getPid();
        }
        return 0;
    }

    private BTWebView init(Context context, int id, int pid) {
        // Built on the application context, so the view does not hold a reference to any activity.
        final BTWebView webView = new BTWebView(context.getApplicationContext());
        DispatchTouchEventListener listener = new DispatchTouchEventListener(id);
        webView.setListener(listener);
        webView.setType("cw");
        webView.setWvId(id);
        webView.setPosId(pid);

        // Registered with WvManager and then in this registry's maps under the same id. The bridge
        // is bound to pid, which reportEvent and getPositionId read back later.
        WvManager.getInstance().addWebView(id, webView);
        BTJsBridge jsBridge = new BTJsBridge();
        jsBridge.injectJavaScriptAndPosition(pid, 0, webView);
        jsBridge.setMessageListener(new H5CustomWebView.JsMsgListener(id));
        mWebViews.put(id, webView);
        mJsBridges.put(id, jsBridge);

        return webView;
    }

    /**
     * 构建事件参数
     *
     * @param event event
     * @return JSONObject
     */
    private JSONObject buildEvent(String event) {
        // On JSONException, the failure is reported and null is returned, and reportEvent then
        // sends nothing.
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("event", event);
            eventObj.put("tid", "sdk");
        } catch (JSONException jex) {
            LrHelper.reportSdkException(null, jex.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return null;
        }

        return eventObj;
    }

    private JSONObject buildCloseEvent(String event, long duration) {
        JSONObject eventObj = new JSONObject();
        try {
            eventObj.put("event", event);
            eventObj.put("tid", "sdk");
            JSONObject obj = new JSONObject();
            obj.put("dur", duration);
            eventObj.put("data", obj);
        } catch (JSONException jex) {
            LrHelper.reportSdkException(null, jex.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return null;
        }

        return eventObj;
    }

    /**
     * Looks up the listener when each message arrives, so a listener set after init applies, and
     * one removed by release stops receiving.
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener {

        private int id;

        JsMsgListener(int id) {
            this.id = id;
        }

        @Override
        public void onReceiveMessage(String event, JSONObject jsonObject) {
            try {
                EcWebView.DispatchJsMessageListener listener = H5CustomWebView.getInstance().mListeners.get(id);
                if (listener != null) {
                    listener.onReceiveMessage(event, jsonObject);
                }
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    /**
     * Non-static so it can reach mJsBridges and getPositionId of the singleton.
     */
    private class DispatchTouchEventListener implements BTWebView.BTWebViewListener {

        private int id;

        public DispatchTouchEventListener(int id) {
            this.id = id;
        }

        @Override
        public void onDispatchTouchEvent(String type, float x, float y) {
            // 获取广告位
            Pos pos = null;
            // The position is found first from the touch type through DelayPositionDownloadCache.
            // If that gives nothing, it falls back to the bridge's pid, which is 0 when the id has
            // no bridge.
            Integer pid = DelayPositionDownloadCache.getInstance().getPosId(type);
            if (pid != null) {
                pos = PosManager.getInstance().getPosition(pid);
            }

            if (pos == null) {
                pos = PosManager.getInstance().getPosition(getPositionId(id));
            }

            BTJsBridge jsBridge = mJsBridges.get(id);
            if (jsBridge != null) {
                jsBridge.sendClickTrack(pos, "sdk_pos_click", type, x, y);
            }
        }
    }

    /**
     * Callback used by reload(Context, ...), which passes the web view id and a null url.
     */
    public interface StatusListener {
        void onLoad(int id, String url);
    }

}
