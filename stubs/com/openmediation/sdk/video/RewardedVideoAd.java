// Stand-in for the OpenMediation SDK's rewarded videos (com.openmediation.sdk.video.RewardedVideoAd): it keeps its
// listeners and has no ad, so it is never ready and a show is reported to the listeners as failed.
package com.openmediation.sdk.video;

import com.openmediation.sdk.utils.error.Error;
import com.openmediation.sdk.utils.model.Scene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RewardedVideoAd {
    private static final List<RewardedVideoListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addAdListener(RewardedVideoListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeAdListener(RewardedVideoListener listener) {
        LISTENERS.remove(listener);
    }

    public static void setExtId(String sceneName, String extId) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void showAd(String sceneName) {
        for (RewardedVideoListener listener : LISTENERS) {
            listener.onRewardedVideoAdShowFailed(new Scene(sceneName), new Error(1, "no ad available"));
        }
    }
}
