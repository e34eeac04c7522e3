package com.talrinix.sdk.core;

import android.content.Context;
import android.net.Uri;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.EndCard;

import java.io.File;
import java.util.List;

/**
 * Puts an end card's files under files/talrinix/&lt;id&gt;/ (a zip is unpacked there, other files keep their name),
 * unless its id is in idList (kept from an earlier start at the same version), then saves it in AssetsManager.
 */
public class EcResRunnable implements Runnable {
    private final EndCard mEndCard;
    private final List<Integer> mIdList;
    private final OnEcDownloadResult mCallback;

    public interface OnEcDownloadResult {
        void onDownloadResult(boolean success);
    }

    public EcResRunnable(EndCard endCard, List<Integer> idList, OnEcDownloadResult callback) {
        mEndCard = endCard;
        mIdList = idList;
        mCallback = callback;
    }

    @Override
    public void run() {
        AssetsManager assetsManager = AssetsManager.getInstance();
        int id = mEndCard.getId();
        boolean success = (mIdList != null && mIdList.contains(id)) || download(assetsManager);
        if (success) {
            mEndCard.setFilePath(assetsManager.getFilePath(id));
            assetsManager.save(mEndCard);
        } else {
            DeveloperLog.LogE("EcResRunnable", String.format("download end card %d failed", id));
        }
        mCallback.onDownloadResult(success);
    }

    private boolean download(AssetsManager assetsManager) {
        if (mEndCard.getUrls() == null) {
            return false;
        }
        Context context = BTUtil.getApplication();
        File dir = new File(assetsManager.getEcDir(mEndCard.getId()));
        try {
            for (String url : mEndCard.getUrls()) {
                // a new version may keep its URL: fetch it from the server, not from the cache
                Cache.deleteCacheFile(context, url, null);
                Cache.deleteCacheFile(context, url, "-header");
                String contentType = Cache.download(context, url);
                if (contentType == null) {
                    return false;
                }
                File file = Cache.getCacheFile(context, url, null);
                if ("application/zip".equals(contentType)) {
                    IOUtil.unzip(file, dir);
                } else {
                    IOUtil.copy(file, new File(dir, Uri.parse(url).getLastPathSegment()));
                }
            }
        } catch (Exception e) {
            DeveloperLog.LogE("EcResRunnable", e);
            return false;
        }
        return Cache.existFile(assetsManager.getFilePath(mEndCard.getId()).substring(7));
    }
}
