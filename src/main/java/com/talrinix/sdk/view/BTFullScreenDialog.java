/*
 * Shows a given web view full screen in a translucent dialog, with a close mark over its top right
 * corner that dismisses the dialog. The web view is moved out of any current parent into the
 * dialog's layout, and the mark's visibility can be changed later from another thread.
 */
package com.talrinix.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.web.BTWebView;

/**
 * Full-screen dialog of a type 1 position: its web view with a close mark that dismisses the dialog.
 */
public class BTFullScreenDialog extends Dialog {
    private DrawCrossMarkView mCloseView;

    public BTFullScreenDialog(Context context, BTWebView webView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        RelativeLayout layout = new RelativeLayout(context);
        // A view may have only one parent, so it is detached first or addView would throw.
        if (null != webView.getParent()) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.setVisibility(View.VISIBLE);
        layout.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mCloseView = new DrawCrossMarkView(context);
        mCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Added after the web view so it draws on top; addView without params uses the params the
        // mark set on itself.
        layout.addView(mCloseView);
        setContentView(layout);
    }

    // called from the page's JS thread
    public void updateCloseBtnVisibility(final int visibility) {
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCloseView.setVisibility(visibility);
            }
        });
    }
}
