package com.chartboost.heliumsdk.ad;

/** An error of the Helium SDK: a message and a code. */
public class HeliumAdError {

    public final String message;
    public final int code;

    public HeliumAdError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "HeliumAdError " + code + ": " + message;
    }
}
