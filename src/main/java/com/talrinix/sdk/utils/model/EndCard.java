/*
 * Data for one end card: its id and ver, the URLs of its files, and filePath, the local index.html
 * to open. The class stores values only, with no logic.
 */
package com.talrinix.sdk.utils.model;

import java.util.List;

/**
 * An end card: its files (urls) are kept under files/talrinix/&lt;id&gt;/, filePath is "file://.../index.html".
 */
public class EndCard {
    private int id;
    private int ver;
    private String filePath;
    /**
     * The files kept under the end card's own id folder.
     */
    private List<String> urls;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
