package com.talrinix.sdk.utils.model;

/**
 * The server URLs the config names: "log" for events, "pt" for the push token.
 */
public class Api {
    private String log;
    private String pt;

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getPt() {
        return pt;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }
}
