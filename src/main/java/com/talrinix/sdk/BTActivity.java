/*
 * Shows an end card full screen. onCreate finds the position from the "pid" extra and the cached
 * web view of the end card id, moves that view into a new layout with a close cross, registers for
 * the page's messages and reports the open. Page messages close the activity or toggle the cross.
 * onDestroy reports the seconds shown, releases the web view and reloads its page from the stored
 * asset.
 */
package com.talrinix.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.view.DrawCrossMarkView;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.EcWebView;

import org.json.JSONObject;

/**
 * Shows the end card of the position "pid" (or the end card "ecid") until the page calls closeEc or the user
 * closes it.
 */
public class BTActivity extends Activity implements EcWebView.DispatchJsMessageListener {
    private Pos mPos;
    private Pos mEcPos;
    private int mEcId;
    private BTWebView mWebView;
    private DrawCrossMarkView mCloseView;
    private long mShowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pid = getIntent().getIntExtra("pid", 0);
        mPos = PosManager.getInstance().getPosition(pid);
        // The default applies only when there is no "ecid" extra; with no position found it is 0.
        mEcId = getIntent().getIntExtra("ecid", null != mPos ? mPos.getEcid() : 0);
        BTWebView webView = EcWebView.getInstance().getEcWeb(mEcId);
        // The failure is reported with whatever position was found, possibly null, and the
        // activity finishes before any content is set.
        if (null == mPos || null == webView) {
            LrHelper.reportSdkException(mPos, String.format("open end card %d of position %d failed", mEcId, pid),
                    CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            finish();
            return;
        }
        mWebView = webView;
        // A view may have only one parent, so the cached web view is detached from any earlier
        // layout before being added here.
        if (null != mWebView.getParent()) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.setVisibility(View.VISIBLE);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(mWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mCloseView = new DrawCrossMarkView(this);
        // The cross starts hidden when EcWebView reports that hideClose was already called for
        // this end card.
        mCloseView.setVisibility(EcWebView.getInstance().isHideCloseCalled(mEcId) ? View.GONE : View.VISIBLE);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(mCloseView);
        setContentView(layout);

        mEcPos = mPos;
        // E.g. a position with ecid 5 opened with extra ecid 7 gets a copy carrying the same id,
        // type and crid with ecid 7; the position itself is not changed.
        if (mEcId != mPos.getEcid()) {
            // an explicit end card: report through the end card shown, not the position's own
            mEcPos = new Pos();
            mEcPos.setId(pid);
            mEcPos.setType(mPos.getType());
            mEcPos.setCrid(mPos.getCrid());
            mEcPos.setEcid(mEcId);
        }
        EcWebView.getInstance().setPid(mEcId, pid);
        EcWebView.getInstance().setDispatchMessageListener(mEcId, this);
        // The open time is kept so that onDestroy can report whole seconds shown, e.g. 12,900 ms
        // gives 12.
        mShowTime = System.currentTimeMillis();
        EcWebView.getInstance().reportEcShow(mEcPos, "ec_open");
    }

    // called from the page's JS thread
    @Override
    public void onReceiveMessage(final String eventName, JSONObject eventData) {
        // Views may only be changed on the UI thread; event names other than these three are
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("closeEc".equals(eventName)) {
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
        // mWebView is set only after the checks pass, so an activity that finished early reports
        // no close and reloads nothing.
        if (null != mWebView) {
            EcWebView.getInstance().reportEcClose(mEcPos, "ec_close", (System.currentTimeMillis() - mShowTime) / 1000);
            EcWebView.getInstance().release(mEcId);
            // reload the end card so it is ready for the next open
            EcWebView.getInstance().reload(mEcId, AssetsManager.getInstance().getById(mEcId).getFilePath());
        }
        super.onDestroy();
    }
}
