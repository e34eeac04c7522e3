package com.talrinix.sdk;

/**
 * Answers of a delay position's calls: error is null on success, else its text.
 */
public interface DelayPositionStatusListener {
    void onNewComplete(int posId, String error);

    void onLoadComplete(int posId, String error);

    void onShowComplete(int posId, String error);

    void onHideComplete(int posId, String error);

    void onClearComplete(int posId, String error);

    void onCloseComplete(int posId, String error);
}
