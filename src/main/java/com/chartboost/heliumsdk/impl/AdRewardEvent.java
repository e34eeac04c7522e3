/*
 * Event for an earned reward, carrying the placement, the reward name and an optional error.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAdError;

public class AdRewardEvent extends AdEvent {

    public final String rewardName;

    public AdRewardEvent(AdIdentifier placement, String rewardName, HeliumAdError error){

        super(placement, error);

        this.rewardName = rewardName;
    }
}
