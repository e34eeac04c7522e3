// Stand-in for the OpenMediation SDK's interstitial listener (com.openmediation.sdk.interstitial.InterstitialAdListener).
package com.openmediation.sdk.interstitial;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

/**
 * Events for interstitial listeners; InterstitialAd here only ever calls
 * onInterstitialAdShowFailed.
 */
public interface InterstitialAdListener {
    void onInterstitialAdAvailabilityChanged(boolean available);

    void onInterstitialAdShowed(Scene scene);

    void onInterstitialAdShowFailed(Scene scene, Error error);

    void onInterstitialAdClosed(Scene scene);

    void onInterstitialAdClicked(Scene scene);
}
