/*
 * Callbacks that report by id when a position loads, shows or closes; the two failure methods also
 * carry a text saying why.
 */
package com.talrinix.sdk;

public interface OnPositionStatusListener {
    void onPositionLoaded(int posId);

    void onPositionLoadFailed(int posId, String cause);

    void onPositionShowed(int posId);

    void onPositionShowFailed(int posId, String msg);

    void onPositionClosed(int posId);
}
