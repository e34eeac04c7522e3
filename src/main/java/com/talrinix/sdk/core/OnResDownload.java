package com.talrinix.sdk.core;

/**
 * Told when a batch of resource downloads is over; type 1 = end cards.
 */
public interface OnResDownload {
    void onDownLoadResult(boolean allSucceeded, int type);
}
