package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;

import java.util.TimerTask;

/** Fails a bid's load when its partner has not answered in time. */
public class BidTimeoutTask extends TimerTask {

    public final PartnerProxyManager manager;
    public final Bid bid;

    public BidTimeoutTask(PartnerProxyManager manager, Bid bid) {
        this.manager = manager;
        this.bid = bid;
    }

    @Override
    public void run() {
        manager.proxyListener.onPartnerProxyLoadedAd(bid, new HeliumAdError("Bid load timed out", 7));
    }
}
