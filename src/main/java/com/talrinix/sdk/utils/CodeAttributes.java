package com.talrinix.sdk.utils;

/**
 * File and method name of the code that calls these (for SDK exception reports).
 */
public class CodeAttributes {

    public static String getFileName() {
        return new Throwable().getStackTrace()[1].getFileName();
    }

    public static String getMethodName() {
        return new Throwable().getStackTrace()[1].getMethodName();
    }
}
