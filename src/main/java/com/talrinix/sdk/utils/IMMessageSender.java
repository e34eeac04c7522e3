package com.talrinix.sdk.utils;

import com.talrinix.sdk.BTIMListener;

/**
 * Hands the IM messages web content posts on to the app's listener, on the main thread.
 */
public class IMMessageSender {
    private static volatile BTIMListener sListener;

    public static void setListener(BTIMListener listener) {
        sListener = listener;
    }

    public static void onMessage(final String json) {
        final BTIMListener listener = sListener;
        if (listener == null) {
            DeveloperLog.LogD("IMMessageSender", "no listener, message dropped");
            return;
        }
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onMessage(json);
            }
        });
    }
}
