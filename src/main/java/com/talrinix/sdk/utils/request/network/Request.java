package com.talrinix.sdk.utils.request.network;

/**
 * Holds the callback of a request performed by AdRequest.
 */
public class Request {

    public interface OnRequestCallback {
        /** The server answered (any status code). */
        void onRequestSuccess(Response response);

        /** No answer: the reason. */
        void onRequestFailed(String error);
    }
}
