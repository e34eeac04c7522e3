package com.chartboost.heliumsdk.domain;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.impl.AdIdentifier;

import java.util.Timer;

/** A bid for a placement: the partner and partner placement whose ad fills it. */
public class Bid {
    public final AdIdentifier adIdentifier;
    public final String partnerName;
    public final String partnerPlacementName;

    /** Ad markup of a programmatic bid; null for a mediated line item. */
    public final String adm;
    public final double price;

    public long loadTimePartnerStart;
    public long loadTimePartnerEnd;
    public HeliumAdError error;
    public boolean isPreCachingBid;

    /** Fails the load when the partner does not answer in time (set when the load starts). */
    public Timer timeOut;

    public Bid(AdIdentifier adIdentifier, String partnerName, String partnerPlacementName, String adm, double price) {
        this.adIdentifier = adIdentifier;
        this.partnerName = partnerName;
        this.partnerPlacementName = partnerPlacementName;
        this.adm = adm;
        this.price = price;
    }

    /** A mediated bid has no ad markup: its partner must have pre-cached the ad. */
    public boolean isMediation() {
        return adm == null;
    }
}
