/*
 * Lazily created singleton owning one BTWebView of type "ow". It is built on the main thread from
 * the application context, so it holds no activity. init must run before reload, since reload uses
 * mWebView directly. OpenActivity shows this same instance.
 */
package com.talrinix.sdk.owv;

import android.content.Context;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.web.BTWebView;

/**
 * The one web view that loads a URL for the page when its bridge has no custom web view handler.
 */
public class OpenWebView {
    private BTWebView mWebView;
    /**
     * Set at once in init while mWebView is created on the main thread, so inited() can be true
     * while getWebView() still returns null.
     */
    private boolean mInited;

    private OpenWebView() {
    }

    private static final class OwvHolder {
        private static final OpenWebView INSTANCE = new OpenWebView();
    }

    public static OpenWebView getInstance() {
        return OwvHolder.INSTANCE;
    }

    public boolean inited() {
        return mInited;
    }

    public void init(final Context context) {
        mInited = true;
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView = new BTWebView(context.getApplicationContext());
                mWebView.setType("ow");
            }
        });
    }

    public void reload(final String url) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every reload clears the back history as well.
                mWebView.loadUrl(url);
                mWebView.clearHistory();
            }
        });
    }

    public BTWebView getWebView() {
        return mWebView;
    }
}
