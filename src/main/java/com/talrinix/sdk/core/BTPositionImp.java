/*
 * Manages one placement whose web content is shown either inside an activity's content view or in
 * a full-screen dialog. The constructor looks up the placement's Pos in PosManager, builds the web
 * view and JS bridge in a task posted to the UI thread, and registers this instance with
 * PosManager. load and showPosition both pass canDisplay first, then do their view work on the UI
 * thread. The page drives closing, hiding and reloading through bridge messages, and each dialog
 * dismissal reports the close and reloads the content for the next show. mIsLoaded, mIsShowing,
 * mDialog and mDisplayTime are shared between caller-thread methods and the posted UI tasks.
 */
package com.talrinix.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrinix.sdk.BTRect;
import com.talrinix.sdk.OnPositionStatusListener;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.notch.NotchScreenManager;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DensityUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.view.BTFullScreenDialog;
import com.talrinix.sdk.web.BTJsBridge;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.WvManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Besides bridge messages, this instance receives the dialog's show and dismiss callbacks and the
 * attach and detach events of the embedded web view.
 */
public class BTPositionImp implements BTJsBridge.MessageListener, DialogInterface.OnDismissListener, View.OnAttachStateChangeListener, DialogInterface.OnShowListener {
    /**
     * Stays null until the constructor's UI task runs, and for good if the position id was not
     * found.
     */
    private BTWebView mWebView;
    private int mPositionId;
    /**
     * Null when the id is unknown, and most public methods return early in that case.
     */
    private Pos mPos;
    /**
     * A new dialog is created on every dialog show, and it replaces the previous reference.
     */
    private BTFullScreenDialog mDialog;
    /**
     * Records whether content is in the web view. Dismissal clears it and sets it again after
     * reloading, and the show paths check it to avoid a second load.
     */
    private AtomicBoolean mIsLoaded = new AtomicBoolean(false);
    private OnPositionStatusListener mListener;
    /**
     * Set when a dialog is shown. onDismiss subtracts it to get whole seconds on screen: shown at
     * 10000 ms and dismissed at 13500 ms gives 3500 / 1000 = 3, since the division truncates.
     */
    private long mDisplayTime = 0;
    /**
     * Follows the attach state of the embedded web view. The dialog path reads mDialog instead.
     */
    private AtomicBoolean mIsShowing = new AtomicBoolean(false);
    private BTJsBridge mBTJsBridge;

    public BTPositionImp(final Context context,final int positionId) {
        mPositionId = positionId;
        DeveloperLog.LogD("BTPositionImp", String.format("create position, posid:%d ", mPositionId));
        mPos = PosManager.getInstance().getPosition(mPositionId);

        if (null != mPos) {
            // Views are built on the UI thread. Until this task runs, canDisplay fails with
            // "position not ready", so an immediate load or show can fail.
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (context instanceof Activity) {
                        // The notch setting needs an Activity, so a non-activity context skips it.
                        NotchScreenManager.getInstance().setDisplayInNotch(((Activity) context));
                    }
                    // The application context is used because the same web view is moved between
                    // activity content and dialogs over its life.
                    mWebView = new BTWebView(context.getApplicationContext());
                    mWebView.setType("pos");
                    mWebView.setListener(new DispatchTouchEventListener());
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    mBTJsBridge = new BTJsBridge();
                    mBTJsBridge.injectJavaScriptAndPosition(positionId, 0, mWebView);
                    // From here on, page messages arrive in onReceiveMessage.
                    mBTJsBridge.setMessageListener(BTPositionImp.this);
                }
            });
        } else {
            // The instance is still registered below, so destroy's remove has a matching add.
            String msg = String.format("create BTPositionImp failed, position id %d not found", mPositionId);
            LrHelper.reportSdkException(null, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        PosManager.getInstance().add(mPositionId, this);
    }

    /**
     * Converts every side from pixels to dip and writes the results back into the caller's rect
     * before storing it. Passing the same rect object twice therefore converts it twice.
     */
    public void setDisplayRectPx(BTRect rect) {
        if (null == mPos) {
            DeveloperLog.LogD("BTPositionImp", String.format("setDisplayRectPx failed"));
            return;
        }
        DeveloperLog.LogD("BTPositionImp", String.format("left:%d, top: %d, width: %d, height: %d", rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight()));
        int left = DensityUtil.px2dip(BTUtil.getApplication(), rect.getLeft());
        int top = DensityUtil.px2dip(BTUtil.getApplication(), rect.getTop());
        int width = DensityUtil.px2dip(BTUtil.getApplication(), rect.getWidth());
        int height = DensityUtil.px2dip(BTUtil.getApplication(), rect.getHeight());
        rect.setLeft(left);
        rect.setTop(top);
        rect.setHeight(height);
        rect.setWidth(width);
        mPos.setRect(rect);
    }

    /**
     * The rect is stored unchanged, so it must already be in dip.
     */
    public void setDisplayRectDip(BTRect rect) {
        if (null == mPos) {
            DeveloperLog.LogD("BTPositionImp", String.format("setDisplayRectDip failed"));
            return;
        }
        DeveloperLog.LogD("BTPositionImp", String.format("left:%d, top: %d, width: %d, height: %d", rect.getLeft(), rect.getTop(), rect.getWidth(), rect.getHeight()));
        mPos.setRect(rect);
    }


    /**
     * Failure callbacks run synchronously on the caller's thread. The success callback runs later
     * on the UI thread, after the content is loaded.
     */
    public void load(String source) {
        DeveloperLog.LogD("BTPositionImp", String.format("load start, posid:%d", mPositionId));

        if (null == mPos) {
            String msg = String.format("position not found, positionId: %d", mPositionId);
            DeveloperLog.LogD("BTPositionImp", String.format("load failed, %s", msg));
            LrHelper.reportSdkException(null, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            if (null != mListener) {
                mListener.onPositionLoadFailed(mPositionId, "position not found");
            }
            return;
        }
        // The source is stored even when the display check below fails.
        mPos.setSource(source);

        // This one-element array is an out-parameter, and canDisplay writes the failure reason
        // into it.
        String[] cause = new String[1];

        if (canDisplay(cause)) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRes();
                    // Drops the web view's back/forward list so the freshly loaded content is its
                    // only entry.
                    mWebView.clearHistory();

                    mIsLoaded.set(true);
                    DeveloperLog.LogD("BTPositionImp", String.format("load success, positionId:%d", mPositionId));
                    if (null != mListener) {
                        mListener.onPositionLoaded(mPositionId);
                    }
                }
            });
        } else {
            String msg = String.format("load failed %s, positionId: %d", cause[0], mPositionId);
            DeveloperLog.LogD("BTPositionImp", msg);
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            if (null != mListener) {
                mListener.onPositionLoadFailed(mPositionId, cause[0]);
            }
        }
    }

    public void setPositionStatusListener(OnPositionStatusListener listener) {
        mListener = listener;
    }

    /**
     * Returns -1 when the position is unknown.
     */
    public int getPosType() {
        if (null != mPos) {
            return mPos.getType();
        }
        return -1;
    }

    /**
     * Checks run in order: the position exists, the web view is built, for type 1 no dialog is
     * already up, and then PosManager's own rules, which also fill cause on failure.
     */
    public boolean canDisplay(String[] cause) {
        if (null == mPos) {
            cause[0] = "position not found";
            DeveloperLog.LogE(String.format("BTPositionImp::canDisplay %s, positionId: %d", cause[0], mPositionId));
            return false;
        }

        if (null == mWebView) {
            cause[0] = "position not ready";
            DeveloperLog.LogE(String.format("BTPositionImp::canDisplay %s, positionId: %d", cause[0], mPositionId));
            return false;
        }

        // type 1: full screen dialog
        if (mPos.getType() == 1) {
            if (null != mDialog && mDialog.isShowing()) {
                cause[0] = "position dialog is showing";
                DeveloperLog.LogD(String.format("BTPositionImp::canDisplay %s, positionId: %d", cause[0], mPositionId));
                return false;
            }
        }
        return PosManager.getInstance().canDisplay(mPos, cause);
    }


    /**
     * Type 1 reads the dialog's state. Every other type reads the attach flag, and the result is
     * false until the web view exists.
     */
    public boolean isShowing() {
        if (null != mWebView && null != mPos) {
            if (mPos.getType() == 1) {
                return (null != mDialog && mDialog.isShowing());
            } else {
                return mIsShowing.get();
            }
        }
        return false;
    }


    public void showPosition(Activity activity) {
        // Null params make showIcon use MATCH_PARENT on both sides.
        showPosition(activity, null);
    }


    public void showPosition(Activity activity, FrameLayout.LayoutParams params) {
        DeveloperLog.LogD("BTPositionImp", String.format("show position start, posid:%d", mPositionId));


        String[] cause = new String[1];
        if (!canDisplay(cause)) {
            String msg = String.format("show position %d failed, cause: %s", mPositionId, cause[0]);
            DeveloperLog.LogD("BTPositionImp", msg);
            // The listener hears about the failure before the exception report is sent.
            callbackShowFailed(msg);
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        // type 0: icon embedded in the activity content
        if (mPos.getType() == 0) {
            // Only type 0 is embedded, and every other type goes to the dialog path.
            showIcon(activity, params);
        } else {
            showDialog(activity);
        }
    }


    /**
     * Does nothing unless isShowing is true at call time. The check runs on the caller's thread
     * and the hide runs later on the UI thread.
     */
    public void hidePosition() {
        if (null == mPos) {
            return;
        }
        if (isShowing()) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPos.getType() == 0) {
                        // The view stays attached while GONE, so no detach event fires, and the
                        // flag is cleared by hand on the next line.
                        mWebView.setVisibility(View.GONE);
                        mIsShowing.set(false);
                    } else {
                        // Dismissing goes through onDismiss, which reports the close and reloads
                        // the content.
                        mDialog.dismiss();
                    }
                }
            });
        }
    }


    public void destroy() {
        if (null != mBTJsBridge) {
            mBTJsBridge.sendPosEcTrack(mPos, "sdk_pos_destroy");
        }
        DeveloperLog.LogD("BTPositionImp", String.format("destroy position, posid:%d", mPositionId));
        // The dismiss listener is removed first so that the dismiss below skips onDismiss. That
        // avoids a close callback and a reload into a web view that is about to be released.
        if (null != mDialog) {
            mDialog.setOnDismissListener(null);
        }
        dismiss();
        // Release is posted to the UI thread, while PosManager.remove below runs at once on the
        // caller's thread, so it can happen before the release.
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WvManager.getInstance().removeWebView(mPositionId);

                if (null != mBTJsBridge) {
                    mBTJsBridge.release();
                }
                WebViewUtils.release(mWebView);
            }
        });
        PosManager.getInstance().remove(mPositionId);
    }

    @Override
    public void onReceiveMessage(String method, JSONObject data) {
        // Page commands arrive here. Each name is matched exactly and unknown names are only
        // logged.
        if ("closePos".equals(method)) {
            dismiss();
        } else if ("showClose".equals(method)) {
            // Close-button changes apply only while a dialog is visible, and the embedded path
            // ignores them.
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.updateCloseBtnVisibility(View.VISIBLE);
            }
        } else if ("hideClose".equals(method)) {
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.updateCloseBtnVisibility(View.GONE);
            }
        } else if ("reload".equals(method)) {
            // Reload needs both the web view and the position. The check runs before posting, so
            // it only covers the state at message time.
            if (null == mWebView || null == mPos) {
                DeveloperLog.LogD("BTPositionImp", String.format("reload failed, webview or position is null, posid:%d", mPositionId));
                LrHelper.reportSdkException(mPos, "loadRes failed, webView or position is null", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                return;
            }
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DeveloperLog.LogD("BTPositionImp", String.format("reload start, posid: %d", mPositionId));
                    loadRes();
                    mWebView.clearHistory();
                    DeveloperLog.LogD("BTPositionImp", String.format("reload end, posid: %d", mPositionId));
                }
            });
        } else if ("hidePos".equals(method)) {
            DeveloperLog.LogD("BTPositionImp", String.format("hide position start, posid: %d", mPositionId));
            hidePosition();
            DeveloperLog.LogD("BTPositionImp", String.format("hide position end, posid: %d", mPositionId));
        } else {
            DeveloperLog.LogD("BTPositionImp", String.format("dose not support method %s, posid: %d", method, mPositionId));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DeveloperLog.LogD("BTPositionImp", String.format("dismiss dialog, posid: %d", mPositionId));

        if (null != mBTJsBridge) {
            mBTJsBridge.sendCloseTrack(mPos, "pos_close", (System.currentTimeMillis() - mDisplayTime) / 1000);
        }

        if (null != mListener) {
            mListener.onPositionClosed(mPositionId);
        }

        removeFromParent();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        DeveloperLog.LogD("BTPositionImp", String.format("show dialog, posid: %d", mPositionId));
        if (null != mListener) {
            mListener.onPositionShowed(mPositionId);
        }
    }

    /**
     * Tracks the resume and then passes a "wv.resume" event to the page. Any exception while
     * building or sending it is reported and not thrown back to the caller.
     */
    public void onResume(Activity activity) {
        if (null != mBTJsBridge) {
            mBTJsBridge.sendPosEcTrack(mPos, "sdk_pos_resume");
        }
        try {
            JSONObject eventData = WebViewUtils.buildEventData("wv.resume");
            String script = WebViewUtils.buildScript(eventData);
            WebViewUtils.sendEvent(mWebView, script);
        } catch (Exception e) {
            String msg = String.format("sendEvent %s exception, %s", "wv.resume", e.getMessage());
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Mirror of onResume with "wv.pause".
     */
    public void onPause(Activity activity) {
        if (null != mBTJsBridge) {
            mBTJsBridge.sendPosEcTrack(mPos, "sdk_pos_pause");
        }
        try {
            JSONObject eventData = WebViewUtils.buildEventData("wv.pause");
            String script = WebViewUtils.buildScript(eventData);
            WebViewUtils.sendEvent(mWebView, script);
        } catch (Exception e) {
            String msg = String.format("sendEvent %s exception, %s", "wv.pause", e.getMessage());
            LrHelper.reportSdkException(mPos, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Only a visible dialog is dismissed, so calling this when nothing is shown does nothing.
     */
    private void dismiss() {
        if (null != mDialog && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    // detaches the web view and reloads its content so it is ready for the next show
    private void removeFromParent() {
        // Cleared at once on the calling thread, and set true again only after the posted reload
        // finishes.
        mIsLoaded.set(false);
        if (null != mWebView) {
            BTHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The web view still sits in the old dialog's container. It must leave that
                    // parent before showIcon or a new dialog can take it.
                    if (null != mWebView.getParent()) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    DeveloperLog.LogD("BTPositionImp", String.format("reload position, posid:%d", mPositionId));
                    loadRes();
                    mWebView.clearHistory();
                    mIsLoaded.set(true);

                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        mIsShowing.set(true);
        if (null != mListener) {
            mListener.onPositionShowed(mPositionId);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        mIsShowing.set(false);
    }

    /**
     * Embeds the shared web view in the activity's content, detaching it from any current parent
     * first.
     */
    private void showIcon(final Activity activity, FrameLayout.LayoutParams params) {
        if (null == params) {
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }

        final FrameLayout.LayoutParams finalParams = params;
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A view with a parent cannot be added to another. The attach listener is removed
                // and then re-added below so it stays registered only once.
                if (null != mWebView.getParent()) {
                    ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    mWebView.removeOnAttachStateChangeListener(BTPositionImp.this);
                }
                mWebView.setVisibility(View.VISIBLE);
                mWebView.addOnAttachStateChangeListener(BTPositionImp.this);

                activity.addContentView(mWebView, finalParams);
                // Content is loaded only if no load is recorded. Otherwise the page already loaded
                // by load or by the post-dismiss reload is kept.
                if (!mIsLoaded.get()) {
                    mIsLoaded.set(true);
                    loadRes();
                    mWebView.clearHistory();
                }
                DeveloperLog.LogD("BTPositionImp", String.format("showIcon event %s posid: %d ecid: %d",
                        "pos_impr",
                        mPos.getId(),
                        mPos.getEcid()));
                // An impression is reported on every show, including re-shows of a hidden icon.
                mBTJsBridge.reportShowEvent(mPos, "pos_impr");
            }
        });
    }

    /**
     * Runs entirely on the UI thread and wraps the shared web view in a fresh dialog.
     */
    private void showDialog(final Context context) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mIsLoaded.get()) {
                    mIsLoaded.set(true);
                    loadRes();
                    mWebView.clearHistory();
                }

                // Both listeners are set before show so that onShow and a later onDismiss reach
                // this instance.
                mDialog = new BTFullScreenDialog(context,mWebView);
                mDialog.setOnDismissListener(BTPositionImp.this);
                mDialog.setOnShowListener(BTPositionImp.this);
                mDialog.show();

                // Timing starts after show is requested, and onDismiss reads it to compute the
                // duration.
                mDisplayTime = System.currentTimeMillis();

                DeveloperLog.LogD("BTPositionImp", String.format("showDialog event: %s posid: %d ecid: %d",
                        "pos_impr",
                        mPos.getId(),
                        mPos.getEcid()));
                mBTJsBridge.reportShowEvent(mPos, "pos_impr");
            }
        });
    }


    private void callbackShowFailed(String msg) {
        if (null != mListener) {
            mListener.onPositionShowFailed(mPositionId, msg);
        }
    }

    /**
     * HTML is loaded inline using the position's URL as the base. For zip, the file value is
     * loaded as a URL. Any other mime type loads nothing, yet callers still mark the content as
     * loaded.
     */
    private void loadRes() {
        if ("text/html".equalsIgnoreCase(mPos.getMimeType())) {
            mWebView.loadDataWithBaseURL(mPos.getUrl(), mPos.getFile(), "text/html", "utf-8", null);
        } else if ("application/zip".equalsIgnoreCase(mPos.getMimeType())) {
            mWebView.loadUrl(mPos.getFile());
        }
    }

    /**
     * Turns touches on the web view into click tracks, tagged with the touch type and coordinates.
     */
    private class DispatchTouchEventListener implements BTWebView.BTWebViewListener {

        @Override
        public void onDispatchTouchEvent(String type, float x, float y) {
            Pos pos = mPos;
            // If the touch type maps to a delayed-download position that PosManager knows, the
            // click is credited to that position. Otherwise it is credited to this one.
            Integer posId = DelayPositionDownloadCache.getInstance().getPosId(type);
            if (null != posId) {
                pos = PosManager.getInstance().getPosition(posId);
                if (null == pos) {
                    pos = mPos;
                }
            }
            mBTJsBridge.sendClickTrack(pos, "sdk_pos_click", type, x, y);
        }
    }
}
