/*
 * Event carrying the placement and the optional error of an ad close.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

public class AdClosedEvent extends AdEvent {

    public AdClosedEvent(AdIdentifier placement, HeliumAdError error){
        super(placement, error);
    }
}
