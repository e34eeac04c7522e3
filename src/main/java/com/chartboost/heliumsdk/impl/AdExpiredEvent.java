package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

/** Sent when a loaded ad expires. */
public class AdExpiredEvent extends AdEvent {
    public AdExpiredEvent(AdIdentifier placement, HeliumAdError error) {
        super(placement, error);
    }
}
