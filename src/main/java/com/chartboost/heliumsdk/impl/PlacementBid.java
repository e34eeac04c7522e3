package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.domain.Bid;

/** A mediated line item of a placement, pre-cached in its batch before the auction. */
public class PlacementBid extends Bid {
    public final String lineItemId;
    public final int batchPriority;
    public final int lineItemPriority;
    /**
     * Stays FALSE until the line item is pre-cached; the batch report sends it as pre_cached.
     */
    public Boolean preCached = Boolean.FALSE;

    public PlacementBid(AdIdentifier adIdentifier, String partnerId, String partnerPlacement, String lineItemId, int batchPriority, int lineItemPriority) {
        super(adIdentifier, partnerId, partnerPlacement, null, 0);
        this.lineItemId = lineItemId;
        this.batchPriority = batchPriority;
        this.lineItemPriority = lineItemPriority;
    }
}
