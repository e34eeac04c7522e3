package com.talrinix.sdk.core.delaypos;

import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;

import java.util.List;

/**
 * What an update of the lazy config found: positions whose creative must be downloaded (current), one position per
 * creative to download, deleted and kept positions, and end cards to download, delete and keep.
 */
public class LazyConfig {
    private List<Pos> currentPos;
    private List<Pos> downloadPos;
    private List<Pos> deletePos;
    private List<Pos> cachedPos;
    private List<EndCard> downloadEc;
    private List<EndCard> deleteEc;
    private List<EndCard> cachedEc;

    public List<Pos> getCurrentPos() {
        return currentPos;
    }

    public void setCurrentPos(List<Pos> currentPos) {
        this.currentPos = currentPos;
    }

    public List<Pos> getDownloadPos() {
        return downloadPos;
    }

    public void setDownloadPos(List<Pos> downloadPos) {
        this.downloadPos = downloadPos;
    }

    public List<Pos> getDeletePos() {
        return deletePos;
    }

    public void setDeletePos(List<Pos> deletePos) {
        this.deletePos = deletePos;
    }

    public List<Pos> getCachedPos() {
        return cachedPos;
    }

    public void setCachedPos(List<Pos> cachedPos) {
        this.cachedPos = cachedPos;
    }

    public List<EndCard> getDownloadEc() {
        return downloadEc;
    }

    public void setDownloadEc(List<EndCard> downloadEc) {
        this.downloadEc = downloadEc;
    }

    public void setDeleteEc(List<EndCard> deleteEc) {
        this.deleteEc = deleteEc;
    }

    public void setCachedEc(List<EndCard> cachedEc) {
        this.cachedEc = cachedEc;
    }
}
