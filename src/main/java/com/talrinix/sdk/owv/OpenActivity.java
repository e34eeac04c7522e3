/*
 * Shows the single OpenWebView web view full screen with a close mark over it. It finishes at once
 * when OpenWebView has no web view yet, for example before init's main-thread task has run. The
 * web view outlives this activity: onCreate takes it from any old parent and onDestroy detaches it
 * without destroying it.
 */
package com.talrinix.sdk.owv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.talrinix.sdk.view.DrawCrossMarkView;
import com.talrinix.sdk.web.BTWebView;

/**
 * Shows OpenWebView's web view with a close mark.
 */
public class OpenActivity extends Activity {
    private BTWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mWebView = OpenWebView.getInstance().getWebView();
        if (null == mWebView) {
            finish();
            return;
        }
        // A view can have only one parent; detaching it from an earlier container avoids
        // IllegalStateException when it is added below.
        if (null != mWebView.getParent()) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        DrawCrossMarkView closeView = new DrawCrossMarkView(this);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(closeView);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Detach only, not destroy: the web view stays owned by the OpenWebView singleton, so the
        // next OpenActivity can show it again.
        if (null != mWebView && null != mWebView.getParent()) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        super.onDestroy();
    }
}
