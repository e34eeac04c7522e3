/*
 * Turns a request's outcome into a log line only: a success is logged at debug level and a failure
 * as an error with the request error's message, while the response body is ignored.
 */
package com.chartboost.heliumsdk.impl;

import org.json.JSONObject;

/** Answer to the ad state log of a load. */
public class AdLoadCallback implements HeliumRequest.ResponseListener {

    public final HeliumAdManager handler;

    public AdLoadCallback(HeliumAdManager handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(HeliumRequest request, JSONObject response) {
        HeliumLog.logDebug("Ad state logged");
    }

    @Override
    public void onFailure(HeliumRequest request, RequestError error) {
        HeliumLog.logError("Failed to log ad state: " + error.errorMessage);
    }
}
