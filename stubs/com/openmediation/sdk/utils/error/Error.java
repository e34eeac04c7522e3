// Stand-in for the OpenMediation SDK's error (com.openmediation.sdk.utils.error.Error): a code and a message.
package com.openmediation.sdk.utils.error;

public class Error {
    private int code;
    private String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
