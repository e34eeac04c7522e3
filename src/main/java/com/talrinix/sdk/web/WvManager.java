/*
 * Holds web views by integer id and sends a script string to one of them, to all, to all but a
 * sender, or to all of one type except a sender. Each builder wraps an event name and a source
 * type, plus a pos, data or url, into such a script string, reports any exception and returns null
 * instead. EcWebView registers its views here under their ecid with type "ec", so these helpers
 * can reach ec views.
 */
package com.talrinix.sdk.web;

import android.text.TextUtils;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.RequestBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WvManager {
    /**
     * All callers share one key space, so the same id from two sources refers to one entry.
     */
    private Map<Integer, BTWebView> mWebViews;

    private WvManager(){
        mWebViews = new ConcurrentHashMap<>();
    }

    public static WvManager getInstance(){
        return WvHolder.INSTANCE;
    }

    private final static class WvHolder{
        private static final WvManager INSTANCE = new WvManager();
    }

    /**
     * 添加到wv map 中
     *
     * @param key  wv id
     * @param webView btWebview
     */
    public void addWebView(int key, BTWebView webView){
        // An existing key is replaced. ConcurrentHashMap throws NullPointerException for a null
        // webView.
        mWebViews.put(key, webView);
    }

    /**
     * 从wv map中移除
     *
     * @param key  wv id
     */
    public void removeWebView(int key){
        mWebViews.remove(key);
    }

    /**
     * 向其它wv广播消息
     *
     * @param webViewId  其它广播源ID
     * @param message
     */
    public void postMessageToOtherWv(int webViewId, String message){
        // The key set is a live view of a concurrent map, so iterating it while views are added or
        // removed does not throw ConcurrentModificationException.
        Set<Integer> keys = mWebViews.keySet();
        if(keys.isEmpty()){
            return;
        }

        Iterator<Integer> it = keys.iterator();
        while(it.hasNext()){
            int key = it.next();
            // The sender is skipped. For example, with ids {1, 2, 3} and webViewId 2, only 1 and 3
            // receive the message.
            if(key == webViewId)
                continue;
            WebViewUtils.sendEvent(mWebViews.get(key), message);
        }
    }


    /**
     * 向指定的wv发送数据
     *
     * @param webViewId
     * @param message
     */
    public void postMessageToTargetWv(int webViewId, String message){
        // An unknown id makes this do nothing.
        if(!mWebViews.containsKey(webViewId)){
            return;
        }
        WebViewUtils.sendEvent(mWebViews.get(webViewId), message);
    }

    /**
     * 向指定类型wv发送消息
     *
     * @param type   wv 类型
     * @param webViewId  过滤的wvid
     * @param message
     */
    public void postMessageToTargetTypeWv(String type, int webViewId, String message){

        Set<Integer> keys = mWebViews.keySet();
        if(keys.isEmpty()) {
            return;
        }

        Iterator<Integer> it = keys.iterator();
        while(it.hasNext()){
            int key = it.next();
            if(key == webViewId)
                continue;

            BTWebView wv = mWebViews.get(key);
            // TextUtils.equals copes with a null type on either side. For example, with 5 and 6 of
            // type "ec", 9 of another type and webViewId 5, only 6 receives the message.
            if(wv != null && TextUtils.equals(wv.getType(), type)){
                WebViewUtils.sendEvent(wv, message);
            }
        }
    }

    /**
     * 向所有注册的wv推送消息
     *
     * @param message
     */
    public void postMessageToAllWv(String message){
        Set<Integer> keys = mWebViews.keySet();
        if(keys.isEmpty()){
            return;
        }

        Iterator<Integer> it = keys.iterator();
        while(it.hasNext()){
            int key = it.next();

            BTWebView webView = mWebViews.get(key);
            // Skips a key whose view was removed between reading the key and calling get.
            if(webView == null){
                continue;
            }

            WebViewUtils.sendEvent(webView, message);
        }
    }

    /**
     * 构建 wv消息
     *
     * @param srcType 消息发送来源
     * @param extra
     * @param eventData
     * @return
     */
    public String buildWvMsgEvent(String srcType, Pos extra, JSONObject eventData){
        // Builds a "wv.message" event with srcType, the pos as JSON and the caller's data, then
        // turns it into a script. Callers get null if any step throws.
        try{
            String eventName = "wv.message";
            // 构造事件主体
            JSONObject jsonObject = WebViewUtils.buildEventData(eventName);
            // 来源类型
            WebViewUtils.appendEventData(jsonObject, "srcType", srcType);
            // pos extra
            WebViewUtils.appendEventData(jsonObject, "pos", RequestBuilder.buildPositionJson(extra));
            // 自定义数据 eventData
            WebViewUtils.appendEventData(jsonObject, "data", eventData);
            // 数据整合
            return WebViewUtils.buildScript(jsonObject);
        }catch (Exception e){
            LrHelper.reportSdkException(extra, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        return null;
    }

    /**
     * 构建wv相关事件
     *
     * @param eventName
     * @param srcType
     * @param extra
     * @return
     */
    public String buildWvOtherEvent(String eventName, String srcType, Pos extra){
        // Same shape as buildWvMsgEvent without a data field. The caller chooses the event name.
        try{
            // 构造事件主体
            JSONObject jsonObject = WebViewUtils.buildEventData(eventName);
            // 来源类型
            WebViewUtils.appendEventData(jsonObject, "srcType", srcType);
            // pos extra
            WebViewUtils.appendEventData(jsonObject, "pos", RequestBuilder.buildPositionJson(extra));
            // 数据整合
            return WebViewUtils.buildScript(jsonObject);
        }catch (Exception e){
            LrHelper.reportSdkException(extra, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        return null;
    }

    /**
     * 构建open 其它wv事件
     *
     * @param eventName
     * @param srcType
     * @param url
     * @return
     */
    public String buildOpenWvEvent(String eventName, String srcType, String url){
        // Carries a url instead of a pos, so a failure is reported with a null pos.
        try{
            // 构造事件主体
            JSONObject jsonObject = WebViewUtils.buildEventData(eventName);
            // 来源类型
            WebViewUtils.appendEventData(jsonObject, "srcType", srcType);
            // wv url
            WebViewUtils.appendEventData(jsonObject, "url", url);
            // 数据整合
            return WebViewUtils.buildScript(jsonObject);
        }catch (Exception e){
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }

        return null;
    }

    /**
     *
     * @param eventName
     * @param srcType
     * @param extra
     * @return
     */
    public String buildPositionReadyEvent(String eventName, String srcType, Pos extra){
        // Builds the same body as buildWvOtherEvent: event name, srcType and the pos as JSON.
        try{
            // 构造事件主体
            JSONObject jsonObject = WebViewUtils.buildEventData(eventName);
            // 来源类型
            WebViewUtils.appendEventData(jsonObject, "srcType", srcType);
            // wv pos
            WebViewUtils.appendEventData(jsonObject, "pos", RequestBuilder.buildPositionJson(extra));
            // 数据整合
            return WebViewUtils.buildScript(jsonObject);
        }catch (Exception e){
            LrHelper.reportSdkException(extra, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
        return null;
    }
}
