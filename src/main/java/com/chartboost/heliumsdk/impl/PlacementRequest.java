package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

/** Fetches the app's placements and their mediated line items from the Helium server. */
public class PlacementRequest extends HeliumRequest {

    public PlacementRequest(PlacementResponseHandler listener) {
        // The app id ends the path, e.g. /v1/placements/surprise; as a GET, send adds no body.
        super(listener, HeliumSdk.getHost() + "/v1/placements/" + HeliumSdk.getAppId(), "GET");
    }

    @Override
    public void send() {
    }
}
