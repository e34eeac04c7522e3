/*
 * Data for one position as parsed from the config. RequestBuilder.buildPositionJson copies every
 * field except url, file and mimeType into the JSON handed to web content. LrHelper.report adds
 * id, crid and ecid to reported events.
 */
package com.talrinix.sdk.utils.model;

import com.talrinix.sdk.BTRect;

import org.json.JSONObject;

/**
 * A position (ad slot): type 0 is shown in the activity's content, type 1 as a full-screen dialog. file is the
 * creative's html (mimeType text/html) or the "file://" URL of its unpacked index.html (application/zip).
 */
public class Pos {
    /**
     * Sent as "id" to web content and as "pid" in reported events.
     */
    private int id;
    private int type;
    /**
     * Sent under the same name to both web content and reports; ecid below likewise.
     */
    private int crid;
    private int ecid;
    private String url;
    private String file;
    private String mimeType;
    private String key;
    private String source;
    /**
     * When null, buildPositionJson leaves out the "rect" key instead of writing zeros.
     */
    private BTRect rect;
    /**
     * Passed through as nested JSON objects; a null value drops its key.
     */
    private JSONObject ecps;
    private JSONObject crps;
    /**
     * Appears in web content's JSON as "ectype", all lower case.
     */
    private int ecType;
    private int mpid;
    private int cpid;
    private String ecurl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCrid() {
        return crid;
    }

    public void setCrid(int crid) {
        this.crid = crid;
    }

    public int getEcid() {
        return ecid;
    }

    public void setEcid(int ecid) {
        this.ecid = ecid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public BTRect getRect() {
        return rect;
    }

    public void setRect(BTRect rect) {
        this.rect = rect;
    }

    public JSONObject getEcps() {
        return ecps;
    }

    public void setEcps(JSONObject ecps) {
        this.ecps = ecps;
    }

    public JSONObject getCrps() {
        return crps;
    }

    public void setCrps(JSONObject crps) {
        this.crps = crps;
    }

    public int getEcType() {
        return ecType;
    }

    public void setEcType(int ecType) {
        this.ecType = ecType;
    }

    public int getMpid() {
        return mpid;
    }

    public void setMpid(int mpid) {
        this.mpid = mpid;
    }

    public int getCpid() {
        return cpid;
    }

    public void setCpid(int cpid) {
        this.cpid = cpid;
    }

    public String getEcurl() {
        return ecurl;
    }

    public void setEcurl(String ecurl) {
        this.ecurl = ecurl;
    }
}
