/*
 * Bridges a mediation SDK's rewarded-video and interstitial ads to a web page layer. showAd takes
 * a JSON request and forwards it to the SDK, and checkAdsReady reports the current readiness of
 * both ad types. Two listeners turn SDK callbacks into event objects. Each object becomes a script
 * string through WebViewUtils.buildScript and goes to sendAdEvent, while a small JSON remarks
 * string goes to sendAdTrack. The adInitSuccess flag is set once in the constructor and gates
 * every SDK call. release undoes the constructor's listener registration. Failures inside the
 * request and callback methods are caught and sent to LrHelper.reportSdkException instead of being
 * thrown.
 */
package com.talrinix.sdk.web;

import android.text.TextUtils;

import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.openmediation.sdk.interstitial.InterstitialAd;
import com.openmediation.sdk.interstitial.InterstitialAdListener;
import com.openmediation.sdk.utils.model.Scene;
import com.openmediation.sdk.video.RewardedVideoAd;
import com.openmediation.sdk.video.RewardedVideoListener;

import org.json.JSONException;
import org.json.JSONObject;

class AdsManager {
    /**
     * These type strings serve two roles: showAd matches the incoming "adType" against them, and
     * every outgoing event and remark carries one of them.
     */
    private static final String ADTYPE_VIDEO = "video";
    private static final String ADTYPE_INTERSTITIAL = "interstitial";

    /**
     * This flag becomes true only after all three SDK classes resolve. While it is false, both
     * listener fields stay null, and showAd, checkAdsReady and release return without touching any
     * SDK type.
     */
    private boolean adInitSuccess = false;
    private RewardedVideoListener rewardedVideoListener;
    private InterstitialAdListener interstitialAdListener;

    AdsManager() {
        // Listeners are only registered when the mediation SDK classes are available
        try {
            // If any one of these lookups throws ClassNotFoundException, the constructor logs it
            // and returns early, so nothing is registered.
            Class.forName("com.openmediation.sdk.interstitial.InterstitialAd");
            Class.forName("com.openmediation.sdk.video.RewardedVideoAd");
            Class.forName("com.openmediation.sdk.utils.model.Scene");
        } catch (ClassNotFoundException e) {
            DeveloperLog.LogD("AdsManager", "addAdListener, exception: " + e.toString());
            return;
        }
        adInitSuccess = true;
        // Each manager creates its own listener pair. A second manager would register a second
        // pair alongside the first.
        interstitialAdListener = new BTInterstitialAdListener();
        rewardedVideoListener = new BTRewardedVideoListener();

        // The listeners are added through static SDK methods, so they receive callbacks for every
        // show, not only those started through this object.
        RewardedVideoAd.addAdListener(rewardedVideoListener);
        InterstitialAd.addAdListener(interstitialAdListener);
    }

    /**
     * Removes the exact listener instances the constructor added. Calling this when the SDK
     * classes were missing does nothing.
     */
    public void release() {
        if (adInitSuccess) {
            RewardedVideoAd.removeAdListener(rewardedVideoListener);
            InterstitialAd.removeAdListener(interstitialAdListener);
        }
    }

    /**
     * Reads "adType", "sceneName" and "extID" with optString, which yields "" for a missing key.
     * For example, {"adType":"video","sceneName":"s1","extID":"u1"} calls setExtId("s1","u1") and
     * then showAd("s1"). A null data object throws NullPointerException here, which the catch
     * below reports.
     */
    void showAd(JSONObject data) {
        if (!adInitSuccess) {
            return;
        }
        try {
            String adType = data.optString("adType");
            String sceneName = data.optString("sceneName");
            if (ADTYPE_VIDEO.equals(adType)) {
                String extId = data.optString("extID");
                // The ext id is set only when non-empty, and it is set before showAd so it applies
                // to this show.
                if (!TextUtils.isEmpty(extId)) {
                    RewardedVideoAd.setExtId(sceneName, extId);
                }
                RewardedVideoAd.showAd(sceneName);
            } else if (ADTYPE_INTERSTITIAL.equals(adType)) {
                InterstitialAd.showAd(sceneName);
            } else {
                // Any other type, including a missing one that reads as "", is reported with the
                // type in the message, and no ad is shown.
                LrHelper.reportSdkException(null, String.format("adtype %s dose not support", adType), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Sends an availability event only for a type that is ready, but always sends an "ad_ready"
     * track for both types. For example, with video ready and interstitial not, one event goes out
     * for video, and the tracks read {"adtype":"video","ready":true} and
     * {"adtype":"interstitial","ready":false}. Video is checked first, and one try covers both
     * types, so an exception in the video part skips the interstitial check.
     */
    void checkAdsReady() {
        if (!adInitSuccess) {
            return;
        }
        try {
            boolean videoAdReady = false;
            if (RewardedVideoAd.isReady()) {
                videoAdReady = true;

                JSONObject jsonObject = WebViewUtils.buildEventData("ad.availabilityChanged");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "ready", true);
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
            }
            sendAdTrack("ad_ready", buildRemarks(ADTYPE_VIDEO, videoAdReady));

            boolean interstitialAdReady = false;
            if (InterstitialAd.isReady()) {
                interstitialAdReady = true;

                JSONObject jsonObject = WebViewUtils.buildEventData("ad.availabilityChanged");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "ready", true);
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
            }
            sendAdTrack("ad_ready", buildRemarks(ADTYPE_INTERSTITIAL, interstitialAdReady));
        } catch (Exception e) {
            LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Each callback follows the same order: it builds an event named after the callback with
     * adType "video" and the scene name, sends the script, and then sends the matching track. A
     * null scene is written as an empty name.
     */
    private class BTRewardedVideoListener implements RewardedVideoListener {

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.availabilityChanged");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "ready", available);
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_ready", buildRemarks(ADTYPE_VIDEO, available));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdShowed(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.show");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_show", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(Scene scene, com.openmediation.sdk.utils.error.Error error) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.showFailed");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                WebViewUtils.appendEventData(jsonObject, "code", error != null ? error.getErrorCode() : -1);
                WebViewUtils.appendEventData(jsonObject, "msg", error != null ? error.getErrorMessage() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_show_failed", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : "",
                        error != null ? error.getErrorMessage() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.click");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_click", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdClosed(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.close");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_closed", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdStarted(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.started");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_started", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onRewardedVideoAdEnded(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.ended");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_ended", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        /**
         * Only the rewarded-video listener reports "ad.started", "ad.ended" and "ad.rewarded",
         * since the interstitial listener has no such callbacks.
         */
        @Override
        public void onRewardedVideoAdRewarded(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.rewarded");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_VIDEO);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));
                sendAdTrack("ad_rewarded", buildRemarks(ADTYPE_VIDEO, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    /**
     * Mirrors the video listener for availability, show, show-failure, close and click, with
     * adType "interstitial" in every event and remark.
     */
    private class BTInterstitialAdListener implements InterstitialAdListener {

        @Override
        public void onInterstitialAdAvailabilityChanged(boolean available) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.availabilityChanged");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "ready", available);
                sendAdEvent(WebViewUtils.buildScript(jsonObject));

                sendAdTrack("ad_ready", buildRemarks(ADTYPE_INTERSTITIAL, available));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onInterstitialAdShowed(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.show");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));

                sendAdTrack("ad_show", buildRemarks(ADTYPE_INTERSTITIAL, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onInterstitialAdShowFailed(Scene scene, com.openmediation.sdk.utils.error.Error error) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.showFailed");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                // A missing error object maps to code -1, the same fallback the video listener
                // uses.
                WebViewUtils.appendEventData(jsonObject, "code", error != null ? error.getErrorCode() : -1);
                WebViewUtils.appendEventData(jsonObject, "msg", error != null ? error.getErrorMessage() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));

                sendAdTrack("ad_show_failed", buildRemarks(ADTYPE_INTERSTITIAL, scene != null ? scene.getN() : "",
                        error != null ? error.getErrorMessage() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onInterstitialAdClosed(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.close");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));

                sendAdTrack("ad_closed", buildRemarks(ADTYPE_INTERSTITIAL, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }

        @Override
        public void onInterstitialAdClicked(Scene scene) {
            try {
                JSONObject jsonObject = WebViewUtils.buildEventData("ad.click");
                WebViewUtils.appendEventData(jsonObject, "adType", ADTYPE_INTERSTITIAL);
                WebViewUtils.appendEventData(jsonObject, "sceneName", scene != null ? scene.getN() : "");
                sendAdEvent(WebViewUtils.buildScript(jsonObject));

                sendAdTrack("ad_click", buildRemarks(ADTYPE_INTERSTITIAL, scene != null ? scene.getN() : ""));
            } catch (Exception e) {
                LrHelper.reportSdkException(null, e.toString(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            }
        }
    }

    void sendAdTrack(final String adEvent, final String remarks) {
    }

    void sendAdEvent(final String element) {
    }

    /**
     * The remarks use the lowercase key "adtype", while the events use "adType". This form yields,
     * for example, {"adtype":"interstitial","ready":false}. If put throws JSONException, the
     * caller gets a plain "build remarks exception, ..." string instead of JSON, so sendAdTrack
     * always receives some text.
     */
    private String buildRemarks(String adType, boolean ready) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adtype", adType);
            jsonObject.put("ready", ready);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "build remarks exception, " + e.toString();
        }
    }

    /**
     * The scene goes under "name", so a show of scene "s1" yields {"adtype":"video","name":"s1"}.
     * Callers pass "" rather than null when the SDK gives no scene.
     */
    private String buildRemarks(String adType, String scene) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adtype", adType);
            jsonObject.put("name", scene);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "build remarks exception, " + e.toString();
        }
    }

    /**
     * Adds the failure message under "cause" to the scene form, for example
     * {"adtype":"video","name":"s1","cause":"no fill"}. It falls back to the same error-string
     * format when JSON building fails.
     */
    private String buildRemarks(String adType, String scene, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adtype", adType);
            jsonObject.put("name", scene);
            jsonObject.put("cause", msg);
            return jsonObject.toString();
        } catch (JSONException e) {
            return "build remarks exception, " + e.toString();
        }
    }
}
