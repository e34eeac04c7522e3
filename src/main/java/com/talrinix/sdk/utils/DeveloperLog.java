/*
 * Thin wrappers over android.util.Log that all write under the one tag "talrinix". The two-string
 * forms prefix the message with the caller's tag. The Throwable forms pass the caller's tag as the
 * message along with the stack trace.
 */
package com.talrinix.sdk.utils;

import android.util.Log;

public class DeveloperLog {
    private static final String TAG = "talrinix";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogD(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void LogD(String tag, Throwable t) {
        Log.d(TAG, tag, t);
    }

    public static void LogE(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void LogE(String tag, Throwable t) {
        Log.e(TAG, tag, t);
    }
}
