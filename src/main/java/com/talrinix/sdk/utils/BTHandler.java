package com.talrinix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class BTHandler {

    /**
     * Runs the runnable now when called on the main thread, otherwise posts it to the main thread.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
