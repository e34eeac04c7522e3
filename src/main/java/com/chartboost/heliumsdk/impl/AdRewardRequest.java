package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Reports an ad reward of an auction to the Helium server, which notifies its trackers. */
public class AdRewardRequest extends HeliumRequest {

    public final String auctionId;

    public AdRewardRequest(String auctionId, ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/reward", "POST");
        this.auctionId = auctionId;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "auction_id", auctionId);
    }
}
