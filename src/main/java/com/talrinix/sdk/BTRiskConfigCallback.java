package com.talrinix.sdk;

/**
 * Result of BTManager.riskConfig, called on the main thread: the config's risk value (app.rsc), or why there is none.
 */
public interface BTRiskConfigCallback {
    void onSuccess(int risk);

    void onError(String error);
}
