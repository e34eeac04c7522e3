/*
 * Creates an interstitial ad, type 0, for a placement and keeps the listener that receives its
 * events.
 */
package com.chartboost.heliumsdk.ad;

/** An interstitial ad for a Helium placement. */
public class HeliumInterstitialAd extends HeliumAd {

    public final HeliumInterstitialAdListener heliumInterstitialAdListener;

    public HeliumInterstitialAd(String placementName, HeliumInterstitialAdListener listener) {
        super(0, placementName);
        this.heliumInterstitialAdListener = listener;
    }
}
