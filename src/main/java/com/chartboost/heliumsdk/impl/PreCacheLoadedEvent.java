package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;

/** Sent when a pre-caching bid has finished loading. This can be an error or a success. */
public class PreCacheLoadedEvent {

    /** The bid whose ad has been preloaded. */
    public final Bid bid;

    /**
     * The error associated with this event.
     *
     * If non-{@code null}, then this event represents an error.
     * If {@code null}, then this event represents a success.
     */
    public final HeliumAdError error;

    /**
     * This is not an AdEvent because it carries the whole bid. PlacementManager matches it to a
     * batch by bid.adIdentifier.
     */
    public PreCacheLoadedEvent(Bid bid, HeliumAdError error) {
        this.bid = bid;
        this.error = error;
    }
}
