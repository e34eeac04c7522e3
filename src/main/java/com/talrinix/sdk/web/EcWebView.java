/*
 * Keeps one web view and one JS bridge per ec id for the whole process, keyed the same way in
 * concurrent maps. init builds them once on the UI thread from the ids that AssetsManager reports,
 * and every later call finds them by ecid. setPid, reload, the report methods and release only
 * work after init has created the id: otherwise they do nothing or report an SDK exception. Page
 * events come back through JsMsgListener, which handles "reload" itself and hands any other event
 * to the listener registered for that ecid. Touches on a view become click tracks through
 * DispatchTouchEventListener.
 */
package com.talrinix.sdk.web;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EcWebView {


    /*************************************************************************************************************
     ******************************************* 单例  ******************************************************
     *************************************************************************************************************/

    private EcWebView(){
        // ConcurrentHashMap lets work posted to the UI thread share these maps with callers on
        // other threads without extra locking. It also rejects null keys and values, so get
        // returns null only for an absent id.
        mEcWebs = new ConcurrentHashMap<>();
        mJsBridges = new ConcurrentHashMap<>();
        mListeners = new ConcurrentHashMap<>();
    }

    /**
     * 单例获取
     *
     * @return
     */
    public static EcWebView getInstance(){
        // The holder class is initialised by the JVM on first access, so the single instance is
        // created lazily and exactly once without explicit synchronisation.
        return EcHolder.INSTANCE;
    }

    private static final class EcHolder{
        private final static EcWebView INSTANCE = new EcWebView();
    }


    /*************************************************************************************************************
     ******************************************* 初始加载  ******************************************************
     *************************************************************************************************************/
    /**
     * 回调
     */
    public interface InitCallBack{
        /**
         * Runs on the UI thread after the loop over all ec ids ends, even when every id was
         * already cached and nothing new was built.
         */
        void onFinish();
    }

    /**
     * 初始化ec
     *
     * @param applicationContext
     */
    public void init(final Context applicationContext, final InitCallBack callBack) {
        // 初始化ec时 直接在主线程仅创建webview
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A repeated init builds views only for new ids. For example, with 1 and 2 cached
                // and asset ids {1, 2, 3}, only id 3 gets a view and bridge.
                Iterator<Integer> iterator = AssetsManager.getInstance().getEc().keySet().iterator();
                while (iterator.hasNext()){
                    Integer ecid = iterator.next();
                    // 已经创建了 跳过
                    if(mEcWebs.containsKey(ecid)){
                        continue;
                    }

                    // 初始化Web
                    BTWebView webView = new BTWebView(applicationContext.getApplicationContext());
                    // The listener keeps the ecid so that a touch can later find the matching
                    // bridge in mJsBridges.
                    webView.setListener(new DispatchTouchEventListener(ecid));
                    // The "ec" type lets WvManager.postMessageToTargetTypeWv reach all ec views as
                    // a group.
                    webView.setType("ec");
                    // 添加到Wv管理中
                    WvManager.getInstance().addWebView(ecid, webView);

                    // The bridge gets its listener and ecid before loadUrl is issued, so it is
                    // fully set up before the page load starts.
                    BTJsBridge jsBridge = new BTJsBridge();
                    jsBridge.injectJavaScriptAndPosition(0, 1, webView);
                    // The listener gets the id read back from the asset record rather than the
                    // loop key, and uses it for reload and listener lookup.
                    jsBridge.setMessageListener(new JsMsgListener(AssetsManager.getInstance().getById(ecid).getId()));
                    jsBridge.setEcId(ecid);

                    // The asset file path is the start page. JsMsgListener loads this same path
                    // again when the page sends "reload".
                    webView.loadUrl(AssetsManager.getInstance().getById(ecid).getFilePath());

                    // 缓存
                    mEcWebs.put(ecid, webView);
                    // Both maps are filled under the same key. Later methods look a view and its
                    // bridge up by the same ecid, and the shown code never removes either entry.
                    mJsBridges.put(ecid, jsBridge);
                }
                // callBack is called without a null check, so callers must pass a non-null
                // callback.
                callBack.onFinish();
            }
        });
    }

    /*************************************************************************************************************
     ******************************************* 修改 pid  ******************************************************
     *************************************************************************************************************/

    /**
     * 修改ec pid 到js层
     *
     * @param ecid
     * @param pid
     */
    public void setPid(int ecid, int pid)  {
        DeveloperLog.LogD("EcWebView", String.format("setPid, ecid: %d, posid: %d", ecid, pid));
        // The pid reaches the view only when a bridge exists for the ecid. An id that init never
        // created leaves both untouched.
        if(mJsBridges != null && mJsBridges.containsKey(ecid)){
            mJsBridges.get(ecid).setPid(pid);
            if(mEcWebs != null && mEcWebs.containsKey(ecid)){
                mEcWebs.get(ecid).setPosId(pid);
            }
        }
    }

    /*************************************************************************************************************
     ******************************************* 注册重定向接口  ***************************************************
     *************************************************************************************************************/
    public interface DispatchJsMessageListener{
        /**
         * Receives every bridge event except "reload", which JsMsgListener handles itself.
         */
        void onReceiveMessage(String eventName, JSONObject eventData);
    }

    /**
     * Holds at most one listener per ecid. A new registration replaces the old one, and release
     * removes it.
     */
    private Map<Integer, DispatchJsMessageListener> mListeners;

    /**
     * ec 重定向回调
     * @param ecid
     *
     * @param listener
     */
    public void setDispatchMessageListener(int ecid, DispatchJsMessageListener listener){
        // A null listener is ignored, so passing null cannot unregister. Only release removes an
        // entry.
        if(mListeners != null && listener != null){
            mListeners.put(ecid, listener);
        }
    }

    /*************************************************************************************************************
     ******************************************* 展示时重置 *******************************************************
     *************************************************************************************************************/

    /**
     * 获取已经创建的ecWebView
     *
     * @param ecid
     * @return
     */
    public BTWebView getEcWeb(int ecid){
        // Returns null for ids that init never created. release does not remove the view, so it
        // stays available here afterwards.
        return mEcWebs.get(ecid);
    }

    /**
     * reload 重新加载资源
     *
     * @param ecid
     * @param url
     */
    public void reload(final int ecid, final String url){
        // These checks run on the caller's thread. A null or empty url, or an unknown ecid, makes
        // reload do nothing.
        if(getEcWeb(ecid) == null || TextUtils.isEmpty(url)){
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 回到首页加载
                DeveloperLog.LogD("EcWebView", String.format("reload start, ecid: %d, url: %s ", ecid, url));
                // Checked again inside the posted task because it runs later on the UI thread.
                if (mEcWebs != null && mEcWebs.containsKey(ecid)) {
                    BTWebView ecWebView = mEcWebs.get(ecid);

                    ecWebView.loadUrl(url);
                    ecWebView.clearHistory();
                }
                DeveloperLog.LogD("EcWebView", String.format("reload end, ecid: %d, url: %s ", ecid, url));
            }
        });
    }

    /**
     *
     * 查询js是否调用了 close按钮影藏
     * @param ecid
     * @return true 影藏close 按钮； false 没有影藏close按钮
     */
    public boolean isHideCloseCalled(int ecid){
        // An unknown ecid gives false, the same answer as a bridge whose page never hid the close
        // button.
        if(mJsBridges != null && mJsBridges.containsKey(ecid))
            return mJsBridges.get(ecid).isHideCloseCalled();

        return false;
    }

    /*************************************************************************************************************
     ******************************************* 负责ec跟踪  ******************************************************
     *************************************************************************************************************/
    /**
     * 上报ec 播放情况
     *
     * @param pos
     * @param event
     */
    public void reportEcShow(Pos pos, String event){
        DeveloperLog.LogD("EcWebView", String.format("reportEcShow, event: %s", event));
        // The event goes to the bridge of pos.getEcid(). If that fails, a cause is built and
        // reported together with the possibly null pos. For example, a pos with ecid 7 that init
        // never created gives "can not found ecid 7 in jsbridges".
        if(mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())){
            DeveloperLog.LogD("EcWebView", String.format("reportEcShow event: %s posid: %d ecid: %d", event, pos.getId(), pos.getEcid()));
            mJsBridges.get(pos.getEcid()).reportShowEvent(pos, event);
        }else{
            String cause = "";
            if(mJsBridges == null){
                cause = "jsbridges invalid";
            }else if(pos == null){
                cause = "pos invalid";
            }else{
                if(!mJsBridges.containsKey(pos.getEcid())){
                    cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
                }
            }

            DeveloperLog.LogD("EcWebView", String.format("reportEcShow failed, event: %s, cause: %s", event, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * 上报关闭事件
     *
     * @param pos
     * @param event
     * @param time
     */
    public void reportEcClose(Pos pos, String event, long time){
        DeveloperLog.LogD("EcWebView", String.format("reportEcClose, event: %s", event));
        if(mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())){
            // This follows the same route as reportEcShow, and also passes the close time on to
            // the bridge.
            mJsBridges.get(pos.getEcid()).sendCloseTrack(pos, event, time);
        }else{
            String cause = "";
            if(mJsBridges == null){
                cause = "jsbridges invalid";
            }else if(pos == null){
                cause = "pos invalid";
            }else{
                if(!mJsBridges.containsKey(pos.getEcid())){
                    cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
                }
            }

            DeveloperLog.LogD("EcWebView", String.format("reportEcClose failed, event: %s, cause: %s", event, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /*************************************************************************************************************
     ******************************************* Ec关闭时 资源释放 ************************************************
     *************************************************************************************************************/
    /**
     * 释放资源
     *
     * @param ecid
     */
    public void release(int ecid) {
        // The listener goes first, then the bridge and view ids are zeroed, then the view is
        // detached. The view and bridge stay cached, so later calls such as setPid reuse the same
        // instances without another init.
        DeveloperLog.LogD("EcWebView", String.format("release ecid: %d", ecid));
        if (mListeners != null && mListeners.containsKey(ecid)) {
            mListeners.remove(ecid);
        }

        if(mJsBridges != null && mJsBridges.containsKey(ecid)){
            // The bridge stays in the map with both pid and ec id set to 0.
            mJsBridges.get(ecid).setPid(0);
            mJsBridges.get(ecid).setEcId(0);
        }

        if(mEcWebs != null && mEcWebs.containsKey(ecid)){
            mEcWebs.get(ecid).setPosId(0);

            // An Android view can have only one parent, so it is detached here to make it ready
            // for the next container. Because this changes the view hierarchy directly, release
            // has to be called on the UI thread.
            if(mEcWebs.get(ecid).getParent() != null){
                ViewGroup parent = (ViewGroup) mEcWebs.get(ecid).getParent();
                parent.removeView(mEcWebs.get(ecid));
            }
        }
    }

    /**
     * 上报pos ec 事件
     *
     * @param pos
     * @param event
     */
    public void reportPosEcEvent(Pos pos, String event){
        DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent, event: %s", event));
        if(mJsBridges != null && pos != null && mJsBridges.containsKey(pos.getEcid())){
            // This follows the same forward-or-report pattern as reportEcShow, using
            // sendPosEcTrack.
            mJsBridges.get(pos.getEcid()).sendPosEcTrack(pos, event);
        }else{
            String cause = "";
            if(mJsBridges == null){
                cause = "jsbridges invalid";
            }else if(pos == null){
                cause = "pos invalid";
            }else{
                if(!mJsBridges.containsKey(pos.getEcid())){
                    cause = String.format("can not found ecid %d in jsbridges", pos.getEcid());
                }
            }

            DeveloperLog.LogD("EcWebView", String.format("reportPosEcEvent failed, event: %s, cause: %s", event, cause));
            LrHelper.reportSdkException(pos, cause, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /*************************************************************************************************************
     ******************************************* 私有结构 ******************************************************
     *************************************************************************************************************/

    /**
     * 结构映射
     */
    private Map<Integer, BTWebView> mEcWebs;
    /**
     * Keyed by the same ecid as mEcWebs. Both maps are filled together in init.
     */
    private Map<Integer, BTJsBridge> mJsBridges;

    /**
     * 脚本映射
     */
    private static class JsMsgListener implements BTJsBridge.MessageListener{
        /**
         * Being static, it reaches the shared maps through getInstance rather than through an
         * outer instance.
         */
        private int mEcId;

        JsMsgListener(int ecid){
            this.mEcId = ecid;
        }

        @Override
        public void onReceiveMessage(String eventName, JSONObject eventData) {
            try{
                // "reload" goes back to the ec's start page through reload, which also clears
                // history. Any other event goes to the listener registered for this ecid, and an
                // event with no listener is dropped.
                if("reload".equals(eventName)){
                    // 还原主站首页
                    EcWebView.getInstance().reload(mEcId, AssetsManager.getInstance().getById(mEcId).getFilePath());
                }else{
                    // 其它行为，分发给注册的回调
                    if(getInstance().mListeners.containsKey(mEcId)){
                        getInstance().mListeners.get(mEcId).onReceiveMessage(eventName, eventData);
                    }
                }
            }catch(Exception e){
                // Any exception from the asset lookup, reload or the listener is reported with no
                // pos and is not rethrown into the bridge.
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    /**********************************************/
    /**
     * 分发点击事件
     *
     */
    private class DispatchTouchEventListener implements BTWebView.BTWebViewListener{
        /**
         * This is an inner class, so it reads the outer instance's mJsBridges directly.
         */
        private int id;
        public DispatchTouchEventListener(int id){
            this.id = id;
        }

        @Override
        public void onDispatchTouchEvent(String type, float x, float y) {
            // The pos is looked up first by touch type in DelayPositionDownloadCache, then by the
            // bridge's current pid. If the type has no cached pos id, the pid last passed to
            // setPid decides.
            Integer posId = DelayPositionDownloadCache.getInstance().getPosId(type);

            Pos pos = null;

            if(posId != null){
                pos  = PosManager.getInstance().getPosition(posId);
            }
            if(pos == null && mJsBridges.containsKey(id)){
                pos = PosManager.getInstance().getPosition(mJsBridges.get(id).getPid());
            }

            BTJsBridge btJsBridge = mJsBridges.get(id);
            if(btJsBridge != null){
                // pos may still be null here when neither lookup finds a position, and the click
                // track is sent anyway.
                btJsBridge.sendClickTrack(pos, "sdk_pos_click", type, x, y);
            }
        }
    }
}
