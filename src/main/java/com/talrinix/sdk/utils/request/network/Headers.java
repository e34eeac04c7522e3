/*
 * Keeps header names to values in insertion order; setting a name again replaces its value, and
 * AdRequest copies each entry onto the connection.
 */
package com.talrinix.sdk.utils.request.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers, name to value.
 */
public class Headers {
    private final Map<String, String> mHeaders = new LinkedHashMap<>();

    public Headers set(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public Map<String, String> toMap() {
        return mHeaders;
    }
}
