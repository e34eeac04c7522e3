/*
 * Builds the body of a batch report: the app id and the placement name, then one JSON line item
 * for each bid of the batch, in the batch's iteration order. Each item holds the partner, its
 * placement, whether it pre-cached and its load time, plus the error code and message when the
 * load failed.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reports the outcome of a placement's pre-cache batch to the Helium server. */
public class BatchRequest extends HeliumRequest {

    public final PlacementManager.PlacementBatch batch;

    public BatchRequest(PlacementManager.PlacementBatch batch, ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/batch", "POST");
        this.batch = batch;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "placement", batch.placement.placementName);
        JSONArray lineItems = new JSONArray();
        for (PlacementBid bid : batch) {
            JSONObject lineItem = new JSONObject();
            putParam(lineItem, "line_item_id", bid.lineItemId);
            putParam(lineItem, "partner_id", bid.partnerName);
            putParam(lineItem, "partner_placement", bid.partnerPlacementName);
            putParam(lineItem, "pre_cached", bid.preCached);
            // A bid whose load never started (start 0) reports 0 instead of end minus start, so an
            // unset start is not sent as a load time.
            putParam(lineItem, "load_time", bid.loadTimePartnerStart == 0 ? 0 : bid.loadTimePartnerEnd - bid.loadTimePartnerStart);
            if (bid.error != null) {
                putParam(lineItem, "error_code", bid.error.code);
                putParam(lineItem, "error_message", bid.error.message);
            }
            lineItems.put(lineItem);
        }
        putParam(body, "line_items", lineItems);
    }
}
