/*
 * Receives the result of the config request. On success it parses the response into HeliumConfig
 * and saves the raw JSON in the callback's shared preferences only if parsing left no configError.
 * It then passes that error to the callback, which is null when the config is valid. On failure it
 * passes the callback a wrapped Error and logs the message.
 */
package com.chartboost.heliumsdk.impl;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Handles the config response from the server
 */
public class ConfigResponseHandler implements HeliumRequest.ResponseListener {

    public final ConfigCallback handler;

    public ConfigResponseHandler(ConfigCallback handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(HeliumRequest request, JSONObject response) {

        HeliumConfig.parseConfig(response.toString());

        // Save config response to Shared Preferences only if it is valid
        if (HeliumConfig.configError == null) {

            SharedPreferences.Editor editor = handler.sharedPreferences.edit();
            editor.putString("HELIUM_CONFIG_IDENTIFIER", response.toString());
            editor.apply();

        } else {

            HeliumLog.logError("Invalid Config from server");
        }
        handler.onComplete(HeliumConfig.configError);
    }

    @Override
    public void onFailure(HeliumRequest request, RequestError error) {

        // The callback hears of the failure before it is logged, with the server message prefixed
        // by "Config failure: ".
        handler.onComplete(new Error("Config failure: " + error.errorMessage));

        HeliumLog.logError("Failed to retrieve config from server: "+ error.errorMessage);
    }
}
