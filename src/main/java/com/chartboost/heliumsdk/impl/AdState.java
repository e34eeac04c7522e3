package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.domain.Bids;

/** The load state of an ad's placement. */
public class AdState {

    /** 0 new, 1 bidding, 2 loading, 3 loaded, 4 show requested, 5 showing, 6 failed, 7 expired. */
    public int state;
    public String requestId;
    public final AdIdentifier identifier;
    public Bids bidPayload;
    public final HeliumAd ad;

    public AdState(HeliumAd ad) {
        this.ad = ad;
        this.identifier = new AdIdentifier(ad.adType, ad.placementName);
        this.state = 0;
    }
}
