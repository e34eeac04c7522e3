package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.Bids;

/** Notifies the Helium server, and through it the partner, that an auction's winning bid has loaded. */
public class BidsTask extends HeliumRequest {

    public final Bids bids;

    public BidsTask(Bids bids, AuctionCallback callback) {
        super(callback, HeliumSdk.getHost() + "/v1/win", "POST");
        this.bids = bids;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "auction_id", bids.getAuctionID());
        putParam(body, "partner_id", bids.getPartnerID());
        putParam(body, "price", bids.getActiveBid().price);
    }
}
