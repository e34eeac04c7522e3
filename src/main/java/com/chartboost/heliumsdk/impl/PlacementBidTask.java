package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.domain.Bid;

/** Pre-caches one line item of a placement batch through its partner. */
public class PlacementBidTask implements Runnable {

    public final PlacementManager placementManager;
    public final Bid bid;

    public PlacementBidTask(PlacementManager placementManager, Bid bid) {
        this.placementManager = placementManager;
        this.bid = bid;
    }

    @Override
    public void run() {
        // Line items are kept between loads: start each load afresh
        bid.isPreCachingBid = true;
        bid.loadTimePartnerEnd = 0;
        bid.error = null;
        placementManager.partnerManager.loadBid(bid);
    }
}
