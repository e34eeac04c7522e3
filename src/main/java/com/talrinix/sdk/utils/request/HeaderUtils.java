/*
 * Builds the JSON content-type header that LrHelper and PtHelper send with their POST bodies, as a
 * new Headers object for every call.
 */
package com.talrinix.sdk.utils.request;

import com.talrinix.sdk.utils.request.network.Headers;

public class HeaderUtils {

    public static Headers getBaseHeaders() {
        return new Headers().set("Content-Type", "application/json; charset=utf-8");
    }
}
