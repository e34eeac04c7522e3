package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Reports an ad click of an auction to the Helium server, which notifies its trackers. */
public class AdClickRequest extends HeliumRequest {

    public final String auctionId;

    public AdClickRequest(String auctionId, ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/click", "POST");
        this.auctionId = auctionId;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "auction_id", auctionId);
    }
}
