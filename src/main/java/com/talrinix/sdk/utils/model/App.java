package com.talrinix.sdk.utils.model;

/**
 * The app as the config describes it; rsc is its risk value.
 */
public class App {
    private int id;
    private String appId;
    private int rsc;

    public void setId(int id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getRsc() {
        return rsc;
    }

    public void setRsc(int rsc) {
        this.rsc = rsc;
    }
}
