package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bids;

/** Event carrying loaded bids. This can be an error or a success. */
public class BidsLoadedEvent extends AdEvent
{
    /** The loaded bids. */
    public final Bids bids;

    /**
     * Both the bids and the error are kept, and a null error marks success.
     */
    public BidsLoadedEvent(AdIdentifier adIdentifier, Bids bids, HeliumAdError error)
    {
        super(adIdentifier, error);
        this.bids = bids;
    }
}
