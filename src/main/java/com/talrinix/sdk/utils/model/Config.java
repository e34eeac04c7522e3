/*
 * Plain holder of the parsed server config. Only app, api, pos, ecs, ecData and lazyPos have
 * getters; d, user, im and retries are set but never read here.
 */
package com.talrinix.sdk.utils.model;

import java.util.List;

import org.json.JSONObject;

/**
 * The SDK config the server answers (see ConfigurationHelper.formatConfig).
 */
public class Config {
    private int d;
    private App app;
    private User user;
    /**
     * Source of the log and pt URLs for LrHelper and PtHelper; when it is null they drop what they
     * would send.
     */
    private Api api;
    private IMConfig im;
    private List<Pos> pos;
    private List<EndCard> ecs;
    /**
     * Passed to web content as the "ecData" entry of RequestBuilder.buildSDKInitEvent.
     */
    private JSONObject ecData;
    private List<Integer> retries;
    /**
     * Position ids whose data is asked for separately through RequestBuilder's lazy config
     * request.
     */
    private List<Integer> lazyPos;

    public void setD(int d) {
        this.d = d;
    }

    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Api getApi() {
        return api;
    }

    public void setApi(Api api) {
        this.api = api;
    }

    public void setIm(IMConfig im) {
        this.im = im;
    }

    public List<Pos> getPos() {
        return pos;
    }

    public void setPos(List<Pos> pos) {
        this.pos = pos;
    }

    public List<EndCard> getEcs() {
        return ecs;
    }

    public void setEcs(List<EndCard> ecs) {
        this.ecs = ecs;
    }

    public JSONObject getEcData() {
        return ecData;
    }

    public void setEcData(JSONObject ecData) {
        this.ecData = ecData;
    }

    public void setRetries(List<Integer> retries) {
        this.retries = retries;
    }

    public List<Integer> getLazyPos() {
        return lazyPos;
    }

    public void setLazyPos(List<Integer> lazyPos) {
        this.lazyPos = lazyPos;
    }
}
