package com.chartboost.heliumsdk.domain;

import com.chartboost.heliumsdk.impl.AdIdentifier;

import java.util.HashMap;
import java.util.List;

/** The ranked bids an auction returned for a placement; the first one is the active bid. */
public class Bids {
    public final AdIdentifier adIdentifier;
    public final String auctionId;
    public final List<Bid> bids;

    public Bids(AdIdentifier adIdentifier, String auctionId, List<Bid> bids) {
        this.adIdentifier = adIdentifier;
        this.auctionId = auctionId;
        this.bids = bids;
    }

    public Bid getActiveBid() {
        return bids.isEmpty() ? null : bids.get(0);
    }

    public String getAuctionID() {
        return auctionId;
    }

    public String getPartnerID() {
        Bid bid = getActiveBid();
        return bid == null ? "" : bid.partnerName;
    }

    /** Information about the winning bid, given to the app. */
    public HashMap<String, String> getBidInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("auction-id", auctionId);
        info.put("partner-id", getPartnerID());
        Bid bid = getActiveBid();
        info.put("price", bid == null ? "0" : String.valueOf(bid.price));
        return info;
    }
}
