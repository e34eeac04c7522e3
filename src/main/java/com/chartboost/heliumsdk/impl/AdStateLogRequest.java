/*
 * Builds a POST to the ad_state endpoint whose JSON body holds the app id, placement, ad type,
 * request id and state, all as strings.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Logs the state of a placement to the Helium server when a load starts. */
public class AdStateLogRequest extends HeliumRequest {

    public final String placementName;
    public final String adType;
    public final String requestId;
    public final String state;

    public AdStateLogRequest(String placementName, String adType, String requestId, String state, ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/ad_state", "POST");
        this.placementName = placementName;
        this.adType = adType;
        this.requestId = requestId;
        this.state = state;
    }

    @Override
    public void send() {
        // The body is filled only when send runs, just before the connection opens, so the app id
        // sent is the one current at run time.
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "placement", placementName);
        putParam(body, "ad_type", adType);
        putParam(body, "request_id", requestId);
        putParam(body, "state", state);
    }
}
