package com.chartboost.heliumsdk.impl;

import android.content.SharedPreferences;

/** Told when the config request completes; the config is saved to its preferences. */
public abstract class ConfigCallback {

    public final SharedPreferences sharedPreferences;

    public ConfigCallback(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /** @param error null when the config is valid */
    public abstract void onComplete(Error error);
}
