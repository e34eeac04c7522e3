/*
 * Connects a page running in a BTWebView to the SDK. It registers itself as the "sdk" JavaScript
 * interface, takes JSON messages through postMessage, and routes each one by its "m" field to
 * handlers for ad display, tracking, messages between WebViews, starting activities or the
 * browser, and touch-intercept areas. injectJavaScriptAndPosition must run first, because it sets
 * mPid, isEc, mWebView and customWvHandler, which the handlers read. Show reporting waits for the
 * page: reportShowEvent called before jsLoaded only records a pending show, and jsLoad reports it
 * once isJsLoaded is true. sendCloseTrack clears isJsLoaded again, so a later show waits for the
 * next jsLoaded.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.talrinix.sdk.BTActivity;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.cwv.CustomWvHandler;
import com.talrinix.sdk.owv.OpenActivity;
import com.talrinix.sdk.owv.OpenWebView;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IMMessageSender;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.device.DeviceUtil;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on AdsManager and overrides its release, sendAdEvent and sendAdTrack, so base-class ad
 * flow reaches this WebView and this position.
 */
public class BTJsBridge extends AdsManager {

    private static final String LOG_TAG = BTJsBridge.class.getSimpleName();

    /**
     * Position id. The page's messages are resolved against it, and a pid of 0 is not registered
     * with WvManager.
     */
    private int mPid;
    private int mEcId;
    /**
     * 0 marks a position WebView and any other value an ec WebView. It picks "pos" or "ec" event
     * names and whether mPid or mEcId identifies this WebView to WvManager.
     */
    private int isEc;
    private BTWebView mWebView;
    private MessageListener mListener;
    /**
     * Set true at the end of jsLoad, and reset to false on a jsLoad failure or in sendCloseTrack;
     * reportShowEvent reports only while it is true.
     */
    private boolean isJsLoaded = false;
    /**
     * Records a show that arrived before the page finished loading, so that jsLoad can report it
     * afterwards.
     */
    private boolean isReportShowCalled = false;
    /**
     * Set only when hideClose arrives with no listener registered, and cleared by sendCloseTrack.
     */
    private boolean isHideCloseCalled = false;
    /**
     * Guards openEc so that a second call made while one is still running is rejected.
     */
    private AtomicBoolean isEcOpening = new AtomicBoolean(false);
    /**
     * Created in injectJavaScriptAndPosition. While it is non-null it takes every
     * loadWv/showWv/hideWv/clearWv/closeWv message, so the local fallbacks run only before
     * injection.
     */
    private CustomWvHandler customWvHandler;

    /**
     * A null webView leaves every field unchanged. Any other view is cast to BTWebView, so a plain
     * WebView throws ClassCastException here.
     */
    public void injectJavaScriptAndPosition(int pid, int ec, WebView webView) {
        if (webView == null) {
            return;
        }
        mPid = pid;
        isEc = ec;
        mWebView = (BTWebView) webView;
        // Makes this object reachable from page script as window.sdk, whose postMessage and
        // openBrowser methods carry the @JavascriptInterface annotation.
        mWebView.addJavascriptInterface(this, "sdk");
        if (pid != 0) {
            WvManager.getInstance().addWebView(pid, mWebView);
        }
        customWvHandler = new CustomWvHandler(pid);
    }

    public void setPid(int pid) {
        DeveloperLog.LogD(LOG_TAG, String.format("setPid posid: %d", pid));
        mPid = pid;
    }

    public int getPid() {
        return mPid;
    }

    public void setEcId(int eid) {
        DeveloperLog.LogD(LOG_TAG, String.format("setEcId ecid: %d", eid));
        mEcId = eid;
    }

    public void setMessageListener(MessageListener listener) {
        mListener = listener;
    }

    @Override
    public void release() {
        // Removes the JavaScript interface before the base release, so the page can no longer call
        // into this object.
        if (mWebView != null) {
            mWebView.removeJavascriptInterface("sdk");
        }
        super.release();
    }

    /**
     * Called straight from page script with a bare URI. An empty URI is reported against the
     * current position and nothing is opened.
     */
    @JavascriptInterface
    public void openBrowser(String uri) {
        if (TextUtils.isEmpty(uri)) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "openBrowser failed, uri is empty",
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        Context context = BTUtil.getApplication().getApplicationContext();
        context.startActivity(defaultIntent(uri));
    }

    /**
     * Expects a JSON string such as {"m":"showAd","d":{...}}. A missing "m" becomes "" and lands
     * in the unsupported branch. Any exception, including bad JSON or a handler failing on a null
     * "d", is caught and reported with no position.
     */
    @JavascriptInterface
    public void postMessage(String params) {
        try {
            if (TextUtils.isEmpty(params)) {
                LrHelper.reportSdkException(null, "param is null",
                        CodeAttributes.getFileName(), CodeAttributes.getMethodName());
                return;
            }
            JSONObject json = new JSONObject(params);
            String method = json.optString("m");
            JSONObject data = json.optJSONObject("d");

            DeveloperLog.LogD("postMessage to pos : " + mPid + " isEc : " + isEc + " method : " + method);
            if ("showAd".equals(method)) {
                showAd(data);
            } else if ("jsLoaded".equals(method)) {
                jsLoad();
            } else if ("sendTrackEvent".equals(method)) {
                sendTrackEvent(data);
            } else if ("closePos".equals(method)
                    || "closeEc".equals(method)
                    || "hideClose".equals(method)
                    || "showClose".equals(method)
                    || "reload".equals(method)
                    || "hidePos".equals(method)
                    || "loadCwv".equals(method)
                    || "hideCwv".equals(method)
                    || "clearCwv".equals(method)
                    || "closeCwv".equals(method)
                    || "destroyCwv".equals(method)
            ) {
                // Close, reload and embedded-WebView commands that change the host UI belong to
                // the listener. With no listener they are dropped, except that hideClose is
                // remembered in isHideCloseCalled.
                if (mListener != null) {
                    mListener.onReceiveMessage(method, data);
                } else {
                    if ("hideClose".equals(method)) {
                        isHideCloseCalled = true;
                    }
                }
            } else if ("openEc".equals(method)) {
                openEc(data);
            } else if ("postMessage".equals(method)) {
                receiveMessage(data);
            } else if ("openBrowser".equals(method)) {
                openBrowser(data);
            } else if ("setInterceptAreas".equals(method)) {
                setInterceptAreas(data);
            } else if ("addInterceptAreas".equals(method)) {
                addInterceptAreas(data);
            } else if ("removeInterceptAreas".equals(method)) {
                removeInterceptAreas(data);
            } else if ("loadWv".equals(method) || "showWv".equals(method) || "hideWv".equals(method)
                    || "clearWv".equals(method) || "closeWv".equals(method)) {
                if (customWvHandler != null) {
                    customWvHandler.handle(BTUtil.getApplication().getApplicationContext(), method, data);
                } else {
                    // Fallback used before injection: loadWv and showWv use OpenWebView, and the
                    // rest go to the listener if one is set.
                    if ("loadWv".equals(method)) {
                        loadWebview(data);
                    } else if ("showWv".equals(method)) {
                        showWebview(data);
                    } else {
                        if (mListener != null) {
                            mListener.onReceiveMessage(method, data);
                        }
                    }
                }
            } else {
                LrHelper.reportSdkException(null, String.format("%s dose not support", method),
                        CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        } catch (Exception e) {
            DeveloperLog.LogD("postMessage", e);
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    @Override
    void sendAdEvent(String event) {
        // Sends base-class ad events into this bridge's WebView.
        WebViewUtils.sendEvent(mWebView, event);
    }

    /**
     * Runs when the page reports jsLoaded. The order matters: it sends the init event, tracks it
     * and notifies peers, and only then sets isJsLoaded, so the deferred reportShowEvent call
     * below passes its loaded check instead of deferring again.
     */
    private void jsLoad() {
        mWebView.setLoaded(true);
        try {
            // Config may be absent from the memory cache, in which case the init event carries
            // null ec data.
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            WebViewUtils.sendEvent(mWebView,
                    WebViewUtils.buildScript(RequestBuilder.buildSDKInitEvent("wv.init",
                            isEc,
                            PosManager.getInstance().getPosition(mPid),
                            config != null ? config.getEcData() : null)));
            // For example, isEc 0 tracks "sdk_pos_init" and any other value tracks "sdk_ec_init".
            sendPosEcTrack(PosManager.getInstance().getPosition(mPid), isEc == 0 ? "sdk_pos_init" : "sdk_ec_init");

            // 告知其他 WebView 有新 WebView 初始化了
            WvManager.getInstance().postMessageToOtherWv(isEc == 0 ? mPid : mEcId, WvManager.getInstance().buildWvOtherEvent(
                    "wv.otherInit", isEc == 0 ? "pos" : "ec", PosManager.getInstance().getPosition(mPid)));

            isJsLoaded = true;
            // Pushes any delayed position changes cached before this page was ready.
            checkLazyPosition();
            // The pending show is reported with an event chosen from isEc ("pos_impr" or
            // "ec_open"), not with the event passed to the earlier deferred call.
            if (isReportShowCalled) {
                Pos position = PosManager.getInstance().getPosition(mPid);
                String event = isEc == 0 ? "pos_impr" : "ec_open";
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent will be called, event: %s posid: %d ecid: %d",
                        event, mPid, position != null ? position.getEcid() : 0));
                reportShowEvent(PosManager.getInstance().getPosition(mPid), isEc != 0 ? "ec_open" : "pos_impr");
            }
            checkAdsReady();
        } catch (Exception e) {
            // Leaves the bridge unloaded, so later shows keep waiting for another jsLoaded.
            isJsLoaded = false;
            DeveloperLog.LogE("BTJsBridge::jsLoad exception", e);
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * A nonzero "pos" pid in the data means the event belongs to another position, so it is
     * reported with no Pos attached. Otherwise this bridge's position is attached. The chosen pid
     * is used only for the log line.
     */
    private void sendTrackEvent(JSONObject data) {
        int pid;
        if (CustomWvHandler.splitPid(data, "pos") != 0) {
            pid = CustomWvHandler.splitPid(data, "pos");
            LrHelper.report(null, data);
        } else {
            pid = mPid;
            LrHelper.report(PosManager.getInstance().getPosition(mPid), data);
        }
        DeveloperLog.LogD(LOG_TAG, new StringBuilder().append(String.format("sendTrackEvent[%d] : ", pid))
                .append(data != null ? data.toString() : "").toString());
    }

    private void openEc(JSONObject data) {
        // getAndSet returns the previous value, so only the first caller gets past this check
        // until the flag is cleared at the end of the method.
        if (isEcOpening.getAndSet(true)) {
            DeveloperLog.LogD(LOG_TAG, String.format("openEc failed, it is opening", mPid));
            String message = String.format("position %d is opening", mPid);
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), message,
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        // A data pid of 0 falls back to this bridge's own position.
        int pid = CustomWvHandler.splitPid(data) == 0 ? mPid : CustomWvHandler.splitPid(data);
        Pos position = PosManager.getInstance().getPosition(pid);
        if (null == position) {
            DeveloperLog.LogD(LOG_TAG, String.format("openEc failed, posid %d not found", pid));
            LrHelper.reportSdkException(null, String.format("position id %d not found", pid),
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        } else {
            // An ecid of 0 adds no "ecid" extra, and the log shows the position's own ecid
            // instead.
            int ecid = CustomWvHandler.splitId(data);
            DeveloperLog.LogD(LOG_TAG, String.format("openEc posid: %d, ecid: %d start",
                    pid, ecid == 0 ? position.getEcid() : ecid));

            Intent intent = new Intent(BTUtil.getApplication(), BTActivity.class);
            intent.putExtra("pid", pid);
            if (ecid != 0) {
                intent.putExtra("ecid", ecid);
            }
            // The start comes from the application context, not an activity, so NEW_TASK is
            // needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BTUtil.getApplication().startActivity(intent);

            DeveloperLog.LogD(LOG_TAG, String.format("openEc posid: %d, ecid: %d end",
                    pid, ecid == 0 ? position.getEcid() : ecid));
        }
        // Cleared right after startActivity returns, so the guard only covers overlapping calls
        // within this method.
        isEcOpening.set(false);
    }

    /**
     * Routes a page message by "target": "*" or empty sends it to the other WebViews of this unit,
     * "im" hands it to IMMessageSender, and any other target uses targetId. A missing targetId
     * reads as 0.
     */
    private void receiveMessage(JSONObject data) {
        JSONObject message = data.optJSONObject("message");
        String target = data.optString("target");
        int targetId = data.optInt("targetId");

        // The sender's own type and id go into each forwarded message and decide which WebViews
        // count as "other".
        String type = isEc == 0 ? "pos" : "ec";
        int id = isEc == 0 ? mPid : mEcId;
        if ("*".equals(target) || TextUtils.isEmpty(target)) {
            // 默认发送当前 WebView 所属 Unit 的其他 WebView
            WvManager.getInstance().postMessageToOtherWv(id,
                    WvManager.getInstance().buildWvMsgEvent(type, PosManager.getInstance().getPosition(mPid), message));
        } else if ("im".equals(target)) {
            processIm(message);
        } else {
            // Without a positive targetId, the target selects every WebView of type pos or ec,
            // case-insensitively. Other target names are ignored. For example,
            // {"target":"EC","message":{...}} goes to all ec WebViews.
            if (targetId < 1) {
                if ("pos".equalsIgnoreCase(target)) {
                    WvManager.getInstance().postMessageToTargetTypeWv("pos", id,
                            WvManager.getInstance().buildWvMsgEvent(type, PosManager.getInstance().getPosition(mPid), message));
                } else if ("ec".equalsIgnoreCase(target)) {
                    WvManager.getInstance().postMessageToTargetTypeWv("ec", id,
                            WvManager.getInstance().buildWvMsgEvent(type, PosManager.getInstance().getPosition(mPid), message));
                }
            } else {
                // A positive targetId is addressed directly, whatever the target string says.
                WvManager.getInstance().postMessageToTargetWv(targetId,
                        WvManager.getInstance().buildWvMsgEvent(type, PosManager.getInstance().getPosition(mPid), message));
            }
        }
    }

    /**
     * Path used by the JSON postMessage command, which carries the address in "url". The checks
     * mirror the String overload.
     */
    private void openBrowser(JSONObject data) {
        if (data == null) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "data is null",
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        String uri = data.optString("url");
        if (TextUtils.isEmpty(uri)) {
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), "openBrowser failed, uri is empty",
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        Context context = BTUtil.getApplication().getApplicationContext();
        context.startActivity(defaultIntent(uri));
    }

    /**
     * Replaces all intercept areas at once. A missing or empty "rects" array clears them with
     * null. Missing numbers read as NaN through optDouble, and a null entry throws, which the
     * postMessage catch reports.
     */
    private void setInterceptAreas(JSONObject data) {
        if (mWebView == null) {
            return;
        }
        JSONArray areasArray = data.optJSONArray("rects");
        if (areasArray == null || areasArray.length() == 0) {
            mWebView.setInterceptAreas(null);
            return;
        }

        int count = areasArray.length();
        List<BlockArea> areas = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            BlockArea area = new BlockArea();
            JSONObject rect = areasArray.optJSONObject(i);
            area.setLeft(rect.optDouble("left"));
            area.setTop(rect.optDouble("top"));
            area.setWidth(rect.optDouble("width"));
            area.setHeight(rect.optDouble("height"));
            // Each rect is processed by calculate with the WebView's context before it is stored.
            area.calculate(mWebView.getContext());
            areas.add(area);
        }
        mWebView.setInterceptAreas(areas);
    }

    /**
     * Adds areas keyed by name. Entries lacking "key" or "rect" are skipped, and a repeated key in
     * one batch keeps the last rect because of HashMap.put.
     */
    private void addInterceptAreas(JSONObject data) {
        if (mWebView == null) {
            return;
        }
        JSONArray areasArray = data.optJSONArray("rects");
        if (areasArray == null || areasArray.length() == 0) {
            // An empty batch returns without calling the WebView, so existing areas stay as they
            // are.
            return;
        }

        Map<String, BlockArea> map = new HashMap<>();
        for (int i = 0; i < areasArray.length(); i++) {
            JSONObject areaData = areasArray.optJSONObject(i);
            if (areaData == null || !areaData.has("key") || !areaData.has("rect")) {
                continue;
            }
            String key = areaData.optString("key");
            JSONObject rect = areaData.optJSONObject("rect");

            BlockArea area = new BlockArea();
            area.setLeft(rect.optDouble("left"));
            area.setTop(rect.optDouble("top"));
            area.setWidth(rect.optDouble("width"));
            area.setHeight(rect.optDouble("height"));
            area.calculate(mWebView.getContext());
            map.put(key, area);
        }

        mWebView.addInterceptAreas(map);
    }

    /**
     * Here "rects" holds key strings, not rectangles. Empty keys are dropped before the WebView
     * removes the matching areas.
     */
    private void removeInterceptAreas(JSONObject data) {
        if (mWebView == null) {
            return;
        }
        JSONArray keysArray = data.optJSONArray("rects");
        if (keysArray == null || keysArray.length() == 0) {
            return;
        }

        Set<String> set = new HashSet<>();
        for (int i = 0; i < keysArray.length(); i++) {
            String key = keysArray.optString(i);
            if (!TextUtils.isEmpty(key)) {
                set.add(key);
            }
        }
        mWebView.removeInterceptAreas(set);
    }

    /**
     * If the page has loaded, it clears the pending flag and reports the show. Otherwise it only
     * marks the show as pending for jsLoad.
     */
    public void reportShowEvent(Pos pos, String event) {
        try {
            if (isJsLoaded) {
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent event %s start", event));
                isReportShowCalled = false;
                // A single timestamp is shared by the reported event and the wv.show script, so
                // both carry the same show time.
                long showTime = System.currentTimeMillis();
                String type = isEc == 0 ? "pos" : "ec";
                LrHelper.report(pos, EventBuilder.buildShowEvent(event, type, showTime));
                JSONObject data = EventBuilder.buildWVShowEvent(pos, "wv.show", isEc, showTime);
                WebViewUtils.sendEvent(mWebView, WebViewUtils.buildScript(data));

                WvManager.getInstance().postMessageToOtherWv(isEc == 0 ? mPid : mEcId,
                        WvManager.getInstance().buildWvOtherEvent("wv.otherShow", type,
                                PosManager.getInstance().getPosition(mPid)));
            } else {
                isReportShowCalled = true;
                DeveloperLog.LogD(LOG_TAG, String.format("reportShowEvent event %s will be later", event));
            }
        } catch (Exception e) {
            DeveloperLog.LogE(String.format("BTJsBridge::reportShowEvent event %s failed", event));
            LrHelper.reportSdkException(PosManager.getInstance().getPosition(mPid), e.toString(),
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Reports the close, tells the peer WebViews, and then marks the bridge unloaded. The next
     * reportShowEvent therefore defers until the page sends jsLoaded again.
     */
    public void sendCloseTrack(Pos pos, String event, long time) {
        try {
            DeveloperLog.LogD(LOG_TAG, String.format("sendCloseTrack event %s start", event));
            LrHelper.report(pos, EventBuilder.buildCloseEvent(event, time));
            WvManager.getInstance().postMessageToOtherWv(isEc == 0 ? mPid : mEcId, WvManager.getInstance().buildWvOtherEvent(
                    "wv.otherClose", isEc == 0 ? "pos" : "ec", PosManager.getInstance().getPosition(mPid)));
            isJsLoaded = false;
            isHideCloseCalled = false;
        } catch (Exception e) {
            DeveloperLog.LogD(LOG_TAG, String.format("sendCloseTrack event %s failed", event));
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Coordinates are formatted with two decimals, so x 12.5 and y 3 give the content "12.50,
     * 3.00".
     */
    public void sendClickTrack(Pos pos, String event, String remarks, float x, float y) {
        try {
            JSONObject track = new JSONObject();
            track.put("event", event);
            track.put("tid", "sdk");
            JSONObject data = new JSONObject();
            data.put("remarks", remarks);
            data.put("content", String.format("%.2f, %.2f", x, y));
            track.put("data", data);
            LrHelper.report(pos, track);
        } catch (Exception e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    @Override
    public void sendAdTrack(String event, String remarks) {
        try {
            JSONObject track = new JSONObject();
            track.put("event", event);
            track.put("tid", "sdk");
            JSONObject data = new JSONObject();
            data.put("remarks", remarks);
            track.put("data", data);
            LrHelper.report(PosManager.getInstance().getPosition(mPid), track);
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Builds a minimal {"event","tid":"sdk"} track. Only JSONException from building it is caught
     * here.
     */
    public void sendPosEcTrack(Pos pos, String event) {
        try {
            JSONObject track = new JSONObject();
            WebViewUtils.appendEventData(track, "event", event);
            WebViewUtils.appendEventData(track, "tid", "sdk");
            LrHelper.report(pos, track);
        } catch (JSONException e) {
            LrHelper.reportSdkException(pos, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Lets the host learn that hideClose arrived while no listener was set.
     */
    public boolean isHideCloseCalled() {
        return isHideCloseCalled;
    }

    private void processIm(JSONObject data) {
        // Forwards the message object as a JSON string.
        IMMessageSender.onMessage(data.toString());
    }

    /**
     * getString throws when "url" is missing, and that case is reported without loading.
     * OpenWebView is initialised lazily with the application before the first reload.
     */
    private void loadWebview(JSONObject data) {
        String url = "";
        try {
            url = data.getString("url");
        } catch (JSONException e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }

        if (!OpenWebView.getInstance().inited()) {
            OpenWebView.getInstance().init(BTUtil.getApplication());
        }
        OpenWebView.getInstance().reload(url);
    }

    /**
     * The data argument is not read. This only starts OpenActivity as a new task from the
     * application.
     */
    private void showWebview(JSONObject data) {
        DeveloperLog.LogD(LOG_TAG, String.format("show webview start"));

        Intent intent = new Intent(BTUtil.getApplication(), OpenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BTUtil.getApplication().startActivity(intent);

        DeveloperLog.LogD(LOG_TAG, String.format("show webview end"));
    }

    /**
     * Sends an open-WebView event of type "ow" to every WebView registered with WvManager.
     */
    public void reportOpenWvEvent(String event, String targetName) {
        String openWvEvent = WvManager.getInstance().buildOpenWvEvent(event, "ow", targetName);
        WvManager.getInstance().postMessageToAllWv(openWvEvent);
    }

    /**
     * Builds a VIEW intent for the URI, limited to the package that DeviceUtil.getDefaultWebView
     * returns and marked BROWSABLE. setFlags replaces any earlier flags with NEW_TASK, which the
     * application-context start needs.
     */
    private Intent defaultIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(DeviceUtil.getDefaultWebView());
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Sends deleted positions before new ones, so the page drops entries ahead of adding their
     * replacements. An empty or null list sends nothing.
     */
    private void checkLazyPosition() {
        List<Pos> posList = DelayPositionDownloadCache.getInstance().getLastCachedPos();
        List<Pos> deletedPosList = DelayPositionDownloadCache.getInstance().getLastDeletedPos();
        if (deletedPosList != null && !deletedPosList.isEmpty()) {
            postPosReadyMessage(deletedPosList, "delete");
        }
        if (posList != null && !posList.isEmpty()) {
            postPosReadyMessage(posList, "new");
        }
    }

    private void postPosReadyMessage(List<Pos> posList, String message) {
        // A null result from the builder means there is nothing to send, so no script runs.
        String data = DelayPositionUpdate.buildPosReadyMessage(posList, "wv.posReady", message);
        if (data != null) {
            WebViewUtils.sendEvent(mWebView, data);
        }
    }

    /**
     * Gets the close, reload and embedded-WebView commands that this bridge does not handle
     * itself, with the raw "d" object.
     */
    public interface MessageListener {
        void onReceiveMessage(String event, JSONObject data);
    }
}
