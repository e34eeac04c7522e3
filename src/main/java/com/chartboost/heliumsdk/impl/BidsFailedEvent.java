package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bids;

/** Event carrying bids that failed to load. */
public class BidsFailedEvent extends AdEvent
{

    /** The bids which failed to load. */
    public final Bids bids;

    /**
     * Keeps the bids next to the error so subscribers can tell which bids failed.
     */
    public BidsFailedEvent(AdIdentifier placement, Bids bids, HeliumAdError error)
    {
        super(placement, error);
        this.bids = bids;
    }
}
