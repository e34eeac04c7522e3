package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Fetches the app's config (timeouts, logging and the encrypted partner list) from the Helium server. */
public class ConfigRequest extends HeliumRequest {

    public ConfigRequest(ResponseListener listener) {
        super(listener, HeliumSdk.getHost() + "/v1/config/" + HeliumSdk.getAppId(), "GET");
    }

    @Override
    public void send() {
    }
}
