package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Reports an ad show of an auction to the Helium server, which notifies its trackers. */
public class AdShowRequest extends HeliumRequest {

    public final String auctionId;

    public AdShowRequest(String auctionId, ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/show", "POST");
        this.auctionId = auctionId;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "auction_id", auctionId);
    }
}
