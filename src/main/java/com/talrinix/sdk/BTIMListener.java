package com.talrinix.sdk;

/**
 * Receives the IM messages web content posts to the "im" target (a JSON string), on the main thread.
 */
public interface BTIMListener {
    void onMessage(String message);
}
