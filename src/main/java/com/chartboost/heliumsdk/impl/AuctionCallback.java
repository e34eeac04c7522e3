/*
 * Listens for the answer to the winning bid notice that BidsTask sends. It only logs the outcome
 * and changes no state, so a failed notice leaves the loaded ad as it was.
 */
package com.chartboost.heliumsdk.impl;

import org.json.JSONObject;

/** Answer to the notice of an auction's winning bid. */
public class AuctionCallback implements HeliumRequest.ResponseListener {

    public final HeliumAdManager handler;

    public AuctionCallback(HeliumAdManager handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(HeliumRequest request, JSONObject response) {
        HeliumLog.logDebug("Winning bid notified");
    }

    @Override
    public void onFailure(HeliumRequest request, RequestError error) {
        HeliumLog.logError("Failed to notify winning bid: " + error.errorMessage);
    }
}
