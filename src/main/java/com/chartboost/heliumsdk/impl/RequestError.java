package com.chartboost.heliumsdk.impl;

/**
 * Request Error
 *
 * Object containing error data
 */

public class RequestError {

    /**
     * Set once; a holder for a failure message and its code.
     */
    public final String errorMessage;
    public final int errorCode;

    public RequestError(String message, int code){
        errorMessage = message;
        errorCode = code;
    }
}
