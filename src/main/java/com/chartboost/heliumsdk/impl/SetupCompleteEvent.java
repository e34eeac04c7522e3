package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/** Sent when setup was completed. This can be an error or a success. */
public class SetupCompleteEvent {

    /**
     * The error associated with this event.
     *
     * If non-{@code null}, then this event represents an error.
     * If {@code null}, then this event represents a success.
     */
    public final HeliumAdError error;

    public final Boolean allReady;

    /**
     * partnerInfo is accepted but not stored. allReady is false if any proxy was still in state 1.
     */
    public SetupCompleteEvent(HeliumAdError error, final PartnerInfo partnerInfo, final Boolean allReady) {
        this.error = error;
        this.allReady = allReady;
    }
}
