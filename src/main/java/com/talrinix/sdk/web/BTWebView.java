/*
 * A WebView with JavaScript, DOM storage and file access enabled that checks each touch-down
 * against two sets of intercept areas. Areas from setInterceptAreas are reported under the view's
 * type, and keyed areas are reported under their key. The listener is called before the event goes
 * on to the WebView, so the page still receives the touch.
 */
package com.talrinix.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's web view: type "pos", "cw" or "ec"; a touch inside an intercept area is handed to the listener.
 */
public class BTWebView extends WebView {
    private String mType;
    private int mWvId;
    private int mPosId;
    private boolean mLoaded;
    private BTWebViewListener mListener;
    private volatile List<BlockArea> mAreas;
    /**
     * A ConcurrentHashMap lets keys be added or removed while dispatchTouchEvent iterates, without
     * a ConcurrentModificationException.
     */
    private Map<String, BlockArea> mKeyAreas = new ConcurrentHashMap<>();

    @SuppressLint("SetJavaScriptEnabled")
    public BTWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public void setListener(BTWebViewListener listener) {
        mListener = listener;
    }

    public void setWvId(int wvId) {
        mWvId = wvId;
    }

    public void setPosId(int posId) {
        mPosId = posId;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }

    public void setInterceptAreas(List<BlockArea> areas) {
        mAreas = areas;
    }

    public void addInterceptAreas(Map<String, BlockArea> areas) {
        mKeyAreas.putAll(areas);
    }

    public void removeInterceptAreas(Set<String> keys) {
        mKeyAreas.keySet().removeAll(keys);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so the moves and the release of the same gesture are never
        // reported.
        if (mListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();
            // The volatile list is read once, so a concurrent setInterceptAreas cannot swap it
            // during the loop.
            List<BlockArea> areas = mAreas;
            if (areas != null) {
                for (BlockArea area : areas) {
                    if (area.contains(x, y)) {
                        mListener.onDispatchTouchEvent(mType, x, y);
                        // The list reports at most once per touch, even where its areas overlap.
                        break;
                    }
                }
            }
            // Unlike the list, every keyed area containing the point is reported, so overlapping
            // keyed areas each fire.
            for (Map.Entry<String, BlockArea> entry : mKeyAreas.entrySet()) {
                if (entry.getValue().contains(x, y)) {
                    mListener.onDispatchTouchEvent(entry.getKey(), x, y);
                }
            }
        }
        // The event reaches the WebView whether or not an area matched.
        return super.dispatchTouchEvent(ev);
    }

    public interface BTWebViewListener {
        void onDispatchTouchEvent(String type, float x, float y);
    }
}
