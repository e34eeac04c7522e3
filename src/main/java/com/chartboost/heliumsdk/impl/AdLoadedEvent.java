package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/** Sent when an ad is loaded. This can be an error or a success. */
public class AdLoadedEvent extends AdEvent {
    /**
     * A null error means the placement's ad loaded.
     */
    public AdLoadedEvent(AdIdentifier adIdentifier, HeliumAdError error) {
        super(adIdentifier, error);
    }
}
