/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.mibera.sdk.params;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "MiberaSdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
