/*
 * Event carrying the placement and the optional error of an ad click.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

public class AdClickedEvent extends AdEvent {

    public AdClickedEvent(AdIdentifier placement, HeliumAdError error){
        super(placement, error);
    }

}
