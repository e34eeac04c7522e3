package com.chartboost.heliumsdk.impl;

import android.util.Log;

import com.chartboost.heliumsdk.ad.HeliumAdError;

import org.json.JSONObject;

/**
 * Helium Log
 *
 * This class performs logging of ad events for analytic and debug purposes.
 */

public class HeliumLog {
    public static int logLevel;
    /**
     * Only debug output is gated; errors and warnings always print.
     */
    public static boolean debugEnabled = false;

    /**
     * Until a dispatcher is assigned, reportEvent only writes to the console.
     */
    public static TaskExecutor dispatcher = null;

    /**
     * Log to console if debugging is enabled to caller information
     *
     * @param logMessage The log message to send to console
     */
    public static void logDebug(String logMessage) {

        if ( !debugEnabled ) return;

        Log.d("HeliumLog", logMessage);
    }

    /**
     * log to console an error related to this SDK
     *
     * @param logMessage The error message to send to console
     */
    public static void logError(String logMessage) {

        Log.e("HeliumLog", logMessage);
    }

    /**
     * log to console a warning related to this SDK
     *
     * @param logMessage The warning message to send to console
     */
    public static void logWarning(String logMessage) {

        Log.w("HeliumLog", logMessage);
    }

    /***
     * Report a log event
     */
    public static void reportEvent(String auctionId, String source, String action, String partner, String partnerVersion, HeliumAdError error) {

        // Event reports are fire and forget; both outcomes are ignored.
        HeliumRequest.ResponseListener listener = new HeliumRequest.ResponseListener() {
            @Override
            public void onSuccess(HeliumRequest request, JSONObject response) {
            }

            @Override
            public void onFailure(HeliumRequest request, RequestError error) {

            }
        };

        if (error != null) {
            // The error is printed whether or not it can be sent.
            Log.e("HeliumLog", error.toString());
        }

        if(dispatcher != null) {

            final EventLogRequest eventRequest = new EventLogRequest(listener, auctionId, source, action, partner, partnerVersion, error);

            dispatcher.executor.execute(dispatcher.new TaskRunnable(eventRequest));
        }
    }
}
