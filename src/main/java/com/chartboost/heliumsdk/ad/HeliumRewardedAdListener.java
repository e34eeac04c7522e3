package com.chartboost.heliumsdk.ad;

import java.util.HashMap;

/** Receives the events of a HeliumRewardedAd; a null error means success. */
public interface HeliumRewardedAdListener {
    void didCache(String placementName, HeliumAdError error);

    void didReceiveWinningBid(String placementName, HashMap<String, String> bidInfo);

    void didShow(String placementName, HeliumAdError error);

    void didClose(String placementName, HeliumAdError error);

    void didReceiveReward(String placementName, String rewardName);
}
