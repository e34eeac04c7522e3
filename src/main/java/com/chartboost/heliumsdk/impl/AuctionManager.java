package com.chartboost.heliumsdk.impl;

/** Holds what the auctions of placements run with: the partners, the bid context and the request dispatcher. */
public class AuctionManager {

    public final PartnerProxyManager partnerProxyManager;
    public final BidContext auctionContext;
    public final TaskExecutor dispatcher;

    public AuctionManager(PartnerProxyManager partnerProxyManager, BidContext auctionContext, TaskExecutor dispatcher) {
        this.partnerProxyManager = partnerProxyManager;
        this.auctionContext = auctionContext;
        this.dispatcher = dispatcher;
    }
}
