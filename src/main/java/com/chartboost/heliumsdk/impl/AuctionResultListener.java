/*
 * Parses the auction response into one Bid per entry of the "bids" array, mapping each partner id
 * to that partner's placement name. It then posts a BidsFailedEvent on the default EventBus
 * carrying the bids and an error that stays null on success. The event is posted on success too,
 * so subscribers must check the error.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.domain.Bids;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Turns the auction's answer into the ranked bids of the placement and posts them (BidsFailedEvent). */
public class AuctionResultListener implements HeliumRequest.ResponseListener {

    public final AuctionManager manager;
    public final AdIdentifier identifier;

    public AuctionResultListener(AuctionManager manager, AdIdentifier identifier) {
        this.manager = manager;
        this.identifier = identifier;
    }

    @Override
    public void onSuccess(HeliumRequest request, JSONObject response) {
        ArrayList<Bid> bids = new ArrayList<>();
        HeliumAdError error = null;
        try {
            JSONArray array = response.getJSONArray("bids");
            for (int index = 0; index < array.length(); index++) {
                JSONObject bid = array.getJSONObject(index);
                String partnerId = bid.getString("partner_id");
                String partnerPlacement = manager.partnerProxyManager.extractPlacementName(partnerId, identifier.placementName);
                bids.add(new Bid(identifier, partnerId, partnerPlacement, bid.optString("adm", null), bid.getDouble("price")));
            }
            // An empty list counts as a failure with code 2 even though the response parsed.
            if (bids.isEmpty()) {
                error = new HeliumAdError("No bid for " + identifier, 2);
            }
        } catch (JSONException e) {
            // A malformed entry discards the entries already parsed, so a partial list is never
            // posted, and the error gets code 11.
            bids.clear();
            error = new HeliumAdError("Invalid auction response: " + e.getMessage(), 11);
        }

        // Highest price first
        if (HeliumConfig.shouldSortBids) {
            // Comparing second to first sorts by descending price, e.g. 1.5, 3.0, 2.0 become 3.0,
            // 2.0, 1.5, so the highest bid becomes the active bid at index 0.
            Collections.sort(bids, (first, second) -> Double.compare(second.price, first.price));
        }

        EventBus.getDefault().post(new BidsFailedEvent(identifier, new Bids(identifier, response.optString("auction_id"), bids), error));
    }

    @Override
    public void onFailure(HeliumRequest request, RequestError error) {
        // A transport failure posts an empty Bids with an empty auction id and code 7.
        EventBus.getDefault().post(new BidsFailedEvent(identifier, new Bids(identifier, "", new ArrayList<Bid>()),
                new HeliumAdError("Auction failed: " + error.errorMessage, 7)));
    }
}
