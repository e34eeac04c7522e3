package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/**
 * Base class for ad events relayed through the EventBus.
 * Failure is indicated by a non-null error.
 */
public abstract class AdEvent {
    /** The placement associated with this event */
    public final AdIdentifier placement;

    /**
     * The error associated with this event.
     *
     * If non-{@code null}, then this event represents an error.
     * If {@code null}, then this event represents a success.
     */
    public final HeliumAdError error;

    /**
     * Neither argument is checked. A null error marks the event as a success, so failure callers
     * must always pass one.
     */
    public AdEvent(AdIdentifier placement, HeliumAdError error) {
        this.placement = placement;
        this.error = error;
    }
}
