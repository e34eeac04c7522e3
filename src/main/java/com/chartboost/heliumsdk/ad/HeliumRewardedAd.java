package com.chartboost.heliumsdk.ad;

/** A rewarded ad for a Helium placement. */
public class HeliumRewardedAd extends HeliumAd {

    public final HeliumRewardedAdListener heliumRewardedAdListener;

    public HeliumRewardedAd(String placementName, HeliumRewardedAdListener listener) {
        super(1, placementName);
        this.heliumRewardedAdListener = listener;
    }
}
