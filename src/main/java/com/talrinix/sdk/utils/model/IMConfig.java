/*
 * Holds the IM settings from the config; the fields have setters only, so nothing here reads them
 * back.
 */
package com.talrinix.sdk.utils.model;

public class IMConfig {
    private String appID;
    private String appKey;
    private String url;

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
