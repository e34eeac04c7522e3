/*
 * Controls one delayed position's web view, driven by app calls or by messages from the JS bridge.
 * The constructor registers the instance with DelayPositionManager. newWebview must run first to
 * resolve mPos, loadWebview then reloads and marks the view loaded, and showWebview attaches the
 * view only after that. View changes are posted to the UI thread through BTHandler. Each step
 * reports to the listener with a null message on success or an error text on failure. Attach and
 * detach callbacks track whether the view is on screen, and hideWebview reads that state.
 */
package com.talrinix.sdk.core.delaypos;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrinix.sdk.DelayPositionStatusListener;
import com.talrinix.sdk.core.DelayPositionManager;
import com.talrinix.sdk.cwv.H5CustomWebView;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.WvManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DelayPositionImp implements BTJsBridge.MessageListener, View.OnAttachStateChangeListener {

    private static final String LOG_TAG = DelayPositionImp.class.getSimpleName();
    private Pos mPos;
    private int mPositionId;
    /**
     * Set by loadWebview; showWebview refuses to attach the view until this is true.
     */
    private AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    /**
     * Tracks window attachment through this class's OnAttachStateChangeListener callbacks.
     */
    private AtomicBoolean mIsShowing = new AtomicBoolean(false);
    private DelayPositionStatusListener mListener;

    public DelayPositionImp(int id, DelayPositionStatusListener listener) {
        mPositionId = id;
        mListener = listener;
        DelayPositionManager.getInstance().add(id, this);
    }

    public void setDelayPositionStatusListener(DelayPositionStatusListener listener) {
        mListener = listener;
    }

    /**
     * mPos is resolved from the manager here. If it is missing, the listener is told and no web
     * view is initialised, so a later loadWebview also reports the missing position.
     */
    public void newWebview(Context context) {
        mPos = DelayPositionManager.getInstance().getPosition(mPositionId);
        if (mPos == null) {
            if (mListener != null) {
                mListener.onNewComplete(mPositionId, "position not found");
            }
            return;
        }
        H5CustomWebView.getInstance().init(context, mPositionId, mListener);
    }

    /**
     * Depends on newWebview having found the position; the loaded flag is set right after reload
     * is requested.
     */
    public void loadWebview() {
        if (mPos == null) {
            if (mListener != null) {
                mListener.onLoadComplete(mPositionId, "position not found, please was called newWebview");
            }
            return;
        }
        H5CustomWebView.getInstance().reload(mPos, mListener);
        mIsLoaded.set(true);
    }


    /**
     * The web view is looked up on the calling thread, but the loaded check runs later on the UI
     * thread inside the runnable.
     */
    public void showWebview(final Activity activity, final FrameLayout.LayoutParams params) {
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        if (webView == null) {
            if (mListener != null) {
                mListener.onShowComplete(mPositionId, "webview not found");
            }
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsLoaded.get() == false) {
                    if (mListener != null) {
                        mListener.onShowComplete(mPositionId, "webview is not loaded");
                    }
                    return;
                }
                // The view is detached from any previous parent first, because Android refuses to
                // add a view that already has a parent. The listener is dropped at the same time
                // so it is not registered twice.
                if (webView.getParent() != null) {
                    ((ViewGroup)webView.getParent()).removeView(webView);
                    webView.removeOnAttachStateChangeListener(DelayPositionImp.this);
                }
                webView.setVisibility(View.VISIBLE);
                // The listener is added before addContentView so that the attach callback sets
                // mIsShowing.
                webView.addOnAttachStateChangeListener(DelayPositionImp.this);
                activity.addContentView(webView, params);
                BTJsBridge jsBridge = H5CustomWebView.getInstance().getJsBridge(mPositionId);
                if (jsBridge != null) {
                    jsBridge.reportShowEvent(mPos, "pos_impr");
                }
                if (mListener != null) {
                    mListener.onShowComplete(mPositionId, null);
                }
                // SHOW is recorded only after the listener has been told of success.
                DelayPositionStatusManager.getInstance().update(mPositionId, DelayPositionStatusManager.PositionStatus.SHOW);
            }
        });
    }

    public void hideWebview() {
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        if (webView == null) {
            if (mListener != null) {
                mListener.onHideComplete(mPositionId, "webview not found");
            }
            return;
        }
        // An attached view is hidden with GONE on the UI thread. GONE does not detach it, so
        // mIsShowing stays true. A view that is not attached is reported hidden at once without
        // being touched.
        if (mIsShowing.get() ) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.GONE);
                    if (mListener != null) {
                        mListener.onHideComplete(mPositionId, null);
                    }
                }
            });
        } else {
            if (mListener != null) {
                mListener.onHideComplete(mPositionId, null);
            }
        }
    }

    public void clearWebview() {
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        if (webView == null) {
            if (mListener != null) {
                mListener.onClearComplete(mPositionId, "webview not found");
            }
            return;
        }

        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With false, WebView clears only its in-memory cache and keeps the disk files.
                webView.clearCache(false);
                if (mListener != null) {
                    mListener.onClearComplete(mPositionId, null);
                }

            }
        });
    }

    public void closeWebview() {
        final BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        String errorMessage = null;
        if (webView == null) {
            errorMessage = "webview not found";
        } else {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView.getParent() != null) {
                        ((ViewGroup)webView.getParent()).removeView(webView);
                        webView.removeOnAttachStateChangeListener(DelayPositionImp.this);

                    }
                }
            });
        }
        // The listener is called right away on the calling thread, before the posted removal has
        // run. The only error reported is a missing web view.
        if (mListener != null) {
            mListener.onCloseComplete(mPositionId, errorMessage);
        }
    }

    /**
     * The destroy tracking event is sent while the bridge still exists. The manager entry is
     * removed at once, while the web view release is posted to the UI thread.
     */
    public void destroyWebview() {
        BTJsBridge jsBridge = H5CustomWebView.getInstance().getJsBridge(mPositionId);
        if (jsBridge != null) {
            jsBridge.sendPosEcTrack(mPos, "sdk_pos_destroy");
        }
        DeveloperLog.LogD(LOG_TAG, String.format("destroy position, posid:%d", mPositionId));
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WvManager.getInstance().removeWebView(mPositionId);
                H5CustomWebView.getInstance().release(mPositionId);
            }
        });
        DelayPositionManager.getInstance().remove(mPositionId);
    }

    /**
     * Sends a resume tracking event, then a "wv.resume" script event to the page. Any exception
     * while building or sending it is reported with mPos and not rethrown.
     */
    public void onResume(Activity activity) {
        BTJsBridge jsBridge = H5CustomWebView.getInstance().getJsBridge(mPositionId);
        if (jsBridge != null) {
            jsBridge.sendPosEcTrack(mPos, "sdk_pos_resume");
        }

        BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        try {
            String eventName = "wv.resume";
            JSONObject eventData = WebViewUtils.buildEventData(eventName);
            String event = WebViewUtils.buildScript(eventData);
            WebViewUtils.sendEvent(webView, event);
        } catch (Exception e) {
            String msg = String.format("sendEvent %s exception, %s", "wv.resume", e.getMessage());
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Mirrors onResume with the pause tracking event and the "wv.pause" script event.
     */
    public void onPause(Activity activity) {
        BTJsBridge jsBridge = H5CustomWebView.getInstance().getJsBridge(mPositionId);
        if (jsBridge != null) {
            jsBridge.sendPosEcTrack(mPos, "sdk_pos_pause");
        }

        BTWebView webView = H5CustomWebView.getInstance().getWebView(mPositionId);
        try {
            String eventName = "wv.pause";
            JSONObject eventData = WebViewUtils.buildEventData(eventName);
            String event = WebViewUtils.buildScript(eventData);
            WebViewUtils.sendEvent(webView, event);
        } catch (Exception e) {
            String msg = String.format("sendEvent %s exception, %s", "wv.pause", e.getMessage());
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        mIsShowing.set(true);
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        mIsShowing.set(false);
    }

    @Override
    public void onReceiveMessage(String method, JSONObject param) {
        // Only these five bridge methods are handled; any other method name is ignored.
        switch (method) {
            case "loadCwv":
                loadWebview();
                break;
            case "hideCwv":
                hideWebview();
                break;
            case "clearCwv":
                clearWebview();
                break;
            case "closeCwv":
                closeWebview();
                break;
            case "destroyCwv":
                destroyWebview();
                break;
        }
    }
}
