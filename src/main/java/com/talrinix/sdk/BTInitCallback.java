package com.talrinix.sdk;

/**
 * Result of BTManager.init, called on the main thread.
 */
public interface BTInitCallback {
    void onSuccess();

    void onError(String error);
}
