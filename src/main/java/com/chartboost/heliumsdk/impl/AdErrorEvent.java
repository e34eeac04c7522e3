package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/**
 * Event reporting an ad error for a placement.
 */
public class AdErrorEvent extends AdEvent {
    /**
     * Passes the error to AdEvent, where a null error would read as a success.
     */
    public AdErrorEvent(AdIdentifier adIdentifier, HeliumAdError error) {
        super(adIdentifier, error);
    }
}
