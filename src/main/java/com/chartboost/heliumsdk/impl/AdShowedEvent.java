package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/**
 * This Event is sent when an Ad is shown to the user.
 */
public class AdShowedEvent extends AdEvent {
    /**
     * Posted from the proxy listener. A null error means the show succeeded.
     */
    public AdShowedEvent(AdIdentifier adIdentifier, HeliumAdError error) {
        super(adIdentifier, error);
    }
}
