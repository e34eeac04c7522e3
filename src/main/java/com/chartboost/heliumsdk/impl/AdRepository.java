package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.domain.Bids;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/** Holds each placement's bids and loads the active bid's ad through its partner. */
public class AdRepository {

    public final Map<AdIdentifier, Bids> bidsByIdentifier = new HashMap<>();

    public void startFetch(Bids bids) {
        Bid bid = bids.getActiveBid();
        bid.timeOut = new Timer();
        HeliumSdk.getAdManager().partnerRegistry.loadBid(bid);
    }
}
