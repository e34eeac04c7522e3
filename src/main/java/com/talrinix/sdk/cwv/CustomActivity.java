/*
 * Hosts one H5CustomWebView web view, chosen by the intent's "id" extra, full screen in a
 * RelativeLayout with a close mark laid over it. onCreate takes the web view from any old parent
 * and registers the container and this activity as the id's message listener, then reports
 * "sdk_wv_show". Page messages then finish the activity or toggle the close mark, always on the UI
 * thread. Tapping the mark reports "sdk_wv_close" and releases the id before finishing. onDestroy
 * clears the registered container again.
 */
package com.talrinix.sdk.cwv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.talrinix.sdk.view.DrawCrossMarkView;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;

/**
 * The container of custom web views: shows the web view "id" with a close mark; the container takes the ones the
 * page shows next (CustomWvHandler.showWv) until it is closed.
 */
public class CustomActivity extends Activity implements EcWebView.DispatchJsMessageListener {
    /**
     * Id of the shown web view; every H5CustomWebView call here is keyed by it.
     */
    private int mId;
    private DrawCrossMarkView mCloseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A missing extra gives 0, which is looked up like any other id; when no web view exists
        // for it the activity finishes before building any views.
        mId = getIntent().getIntExtra("id", 0);
        BTWebView webView = H5CustomWebView.getInstance().getWebView(mId);
        if (null == webView) {
            finish();
            return;
        }
        // A view can have only one parent, so adding it to the new container while it is still
        // attached elsewhere would throw IllegalStateException.
        if (null != webView.getParent()) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setVisibility(View.VISIBLE);
        RelativeLayout container = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(webView, params);
        mCloseView = new DrawCrossMarkView(this);
        // Starts hidden when the page already asked for hideClose before this activity existed.
        mCloseView.setVisibility(H5CustomWebView.getInstance().isHideCloseCalled(mId) ? View.GONE : View.VISIBLE);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this path releases the id; the "closeWv" message below finishes the
                // activity without calling release.
                H5CustomWebView.getInstance().reportEvent(mId, "sdk_wv_close");
                H5CustomWebView.getInstance().release(mId);
                finish();
            }
        });
        container.addView(mCloseView);
        setContentView(container);

        H5CustomWebView.getInstance().setWebviewContainer(container);
        H5CustomWebView.getInstance().setDispatchMessageListener(mId, this);
        H5CustomWebView.getInstance().reportEvent(mId, "sdk_wv_show");
    }

    @Override
    public void onReceiveMessage(final String eventName, JSONObject eventData) {
        // Messages may arrive off the main thread, so finishing and visibility changes are posted
        // to it; unknown event names are ignored and eventData is not read.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("closeWv".equals(eventName)) {
                    finish();
                } else if ("hideClose".equals(eventName)) {
                    mCloseView.setVisibility(View.GONE);
                } else if ("showClose".equals(eventName)) {
                    mCloseView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // mCloseView is null only when onCreate returned early without a web view, so the
        // container is cleared only when this activity registered one.
        if (null != mCloseView) {
            H5CustomWebView.getInstance().setWebviewContainer(null);
        }
        super.onDestroy();
    }
}
