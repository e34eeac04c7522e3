// Stand-in for the OpenMediation SDK's interstitial ads (com.openmediation.sdk.interstitial.InterstitialAd): it keeps
// its listeners and has no ad, so it is never ready and a show is reported to the listeners as failed.
package com.openmediation.sdk.interstitial;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InterstitialAd {
    private static final List<InterstitialAdListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addAdListener(InterstitialAdListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeAdListener(InterstitialAdListener listener) {
        LISTENERS.remove(listener);
    }

    public static boolean isReady() {
        return false;
    }

    public static void showAd(String sceneName) {
        for (InterstitialAdListener listener : LISTENERS) {
            listener.onInterstitialAdShowFailed(new Scene(sceneName), new Error(1, "no ad available"));
        }
    }
}
