/*
 * Keeps the process-wide record of locally known positions, cached creatives and end cards, and
 * compares each incoming Config against it. update runs updatePosition, updateEndcard and
 * updatePosKey, which change the shared maps and fill one fresh LazyConfig with what must be
 * downloaded, what was deleted and what is still cached. Positions are keyed by id, creatives by
 * crid, end cards by id, and position keys map to ids. When a position's creative or an end card
 * drops out of the config, its files are deleted through Cache. The cached and deleted position
 * lists from the last update are kept for later reads.
 */
package com.talrinix.sdk.core.delaypos;

import android.os.Build;

import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.EcWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class DelayPositionDownloadCache {

    private static final String LOG_TAG = DelayPositionDownloadCache.class.getSimpleName();
    private static DelayPositionDownloadCache INSTANCE = null;
    /**
     * Local positions keyed by id; filled by updatePos, and by updatePosition when a new position
     * can reuse an already cached creative.
     */
    private Map<Integer, Pos> mPosMap;
    private Map<Integer, EndCard> mEndCardMap;
    /**
     * One Pos per crid standing for a downloaded creative. Only updateCreative adds entries;
     * updatePosition only reads it or removes from it.
     */
    private Map<Integer, Pos> mCreativeMap;
    private ListHelper<Pos> mLastCachedPos;
    private ListHelper<Pos> mLastDeletedPos;
    /**
     * Maps each position key from the last config to its position id; rebuilt by updatePosKey.
     */
    private Map<String, Integer> mPosKeyMap;

    /**
     * Lazily created under the class lock, so every caller shares the same maps.
     */
    public synchronized static DelayPositionDownloadCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DelayPositionDownloadCache();
        }
        return INSTANCE;
    }

    private DelayPositionDownloadCache() {
        mPosMap = new ConcurrentHashMap<>();
        mEndCardMap = new ConcurrentHashMap<>();
        mCreativeMap = new ConcurrentHashMap<>();
        mLastCachedPos = new ListHelper<>();
        mLastDeletedPos = new ListHelper<>();
        mPosKeyMap = new ConcurrentHashMap<>();
    }

    public LazyConfig update(Config config) {
         LazyConfig lazyConfig = new LazyConfig();
         updatePosition(config.getPos(), lazyConfig);
         updateEndcard(config.getEcs(), lazyConfig);
         updatePosKey(config.getPos());
         return lazyConfig;
    }

    /**
     * Registers the position with PosManager as well, and replaces any local entry with the same
     * id.
     */
    public void updatePos(Pos pos) {
        PosManager.getInstance().addPos(pos);
        mPosMap.put(pos.getId(), pos);
    }

    /**
     * A later position with the same crid replaces the earlier entry. updatePosition treats any
     * crid present here as already downloaded and will not stage it again.
     */
    public void updateCreative(Pos pos) {
        mCreativeMap.put(pos.getCrid(), pos);
    }

    /**
     * An id that is not in mPosMap is only logged and nothing is added.
     */
    public void addCachedPos(int posId) {
        Pos pos = mPosMap.get(posId);
        if (pos == null) {
            DeveloperLog.LogD(LOG_TAG, String.format("addCachedPos %d failed", posId));
            return;
        }
        DeveloperLog.LogD(LOG_TAG, String.format("addCachedPos %d start", posId));
        mLastCachedPos.add(pos);
        DeveloperLog.LogD(LOG_TAG, String.format("addCachedPos %d end", posId));
    }

    private void updatePosition(List<Pos> serverPos, LazyConfig lazyConfig) {
        // newCreativeMap keeps the first position seen for each crid: positions 1 and 2 both with
        // crid 7 give one entry, 7 -> position 1.
        Map<Integer, Pos> newPosMap = new HashMap<Integer, Pos>();
        Map<Integer, Pos> newCreativeMap = new HashMap<Integer, Pos>();
        for (Pos pos : serverPos) {
            newPosMap.put(pos.getId(), pos);
            if (!newCreativeMap.containsKey(pos.getCrid())) {
                newCreativeMap.put(pos.getCrid(), pos);
            }
        }

        Map<Integer, Pos> stagePosMap = new HashMap<Integer, Pos>();
        Map<Integer, Pos> stageCreativeMap = new HashMap<Integer, Pos>();
        List<Pos> delPosList = new LinkedList<Pos>();
        List<Pos> cachePosList = new LinkedList<Pos>();

        // find out the deleted position
        Iterator<Pos> iterator = mPosMap.values().iterator();
        // Pass one walks the local positions and removes from the ConcurrentHashMap while
        // iterating it, which its weakly consistent iterator allows. A position missing from the
        // config is listed as deleted, and its files are dropped only if no config position still
        // uses its crid. A kept position with the same crid counts as cached.
        while (iterator.hasNext()) {
            Pos pos = iterator.next();
            if (!newPosMap.containsKey(pos.getId())) {
                delPosList.add(pos);
                mPosMap.remove(pos.getId());
                if (!newCreativeMap.containsKey(pos.getCrid())) {
                    removePosResourceCache(pos);
                }
            } else {
                Pos newPos = newPosMap.get(pos.getId());
                if (pos.getCrid() == newPos.getCrid()) {
                    cachePosList.add(pos);
                }
            }
        }

        // find out position need to download creative
        iterator = newPosMap.values().iterator();
        // Pass two handles positions that are new, or whose crid changed. If the crid is already
        // in mCreativeMap, the cached mime type and file are copied onto the config Pos, which
        // then replaces the local entry and counts as cached. Otherwise the position is staged for
        // download.
        while (iterator.hasNext()) {
            Pos pos = iterator.next();
            if (!mPosMap.containsKey(pos.getId())) {
                if (mCreativeMap.containsKey(pos.getCrid())) {
                    // found the new position creative cache
                    Pos creative = mCreativeMap.get(pos.getCrid());
                    pos.setMimeType(creative.getMimeType());
                    pos.setFile(creative.getFile());
                    mPosMap.put(pos.getId(), pos);
                    cachePosList.add(pos);
                } else {
                    stagePosMap.put(pos.getId(), pos);
                }
            } else {
                Pos localpos = mPosMap.get(pos.getId());
                // A kept position with an unchanged crid keeps its old local Pos object here; only
                // positions with a changed crid are replaced.
                if (localpos.getCrid() != pos.getCrid()) {
                    if (mCreativeMap.containsKey(pos.getCrid())) {
                        // found the new position creative cache
                        Pos creative = mCreativeMap.get(pos.getCrid());
                        pos.setMimeType(creative.getMimeType());
                        pos.setFile(creative.getFile());
                        mPosMap.put(pos.getId(), pos);
                        cachePosList.add(pos);
                    } else {
                        stagePosMap.put(pos.getId(), pos);
                    }
                }
            }
        }

        // remove the cached creative which deleted from config.
        iterator = mCreativeMap.values().iterator();
        // Pass three drops every cached creative whose crid no config position uses.
        // removePosResourceCache still keeps the files while another local position has that crid.
        while (iterator.hasNext()) {
            Pos pos = iterator.next();
            if (!newCreativeMap.containsKey(pos.getCrid())) {
                mCreativeMap.remove(pos.getCrid());
                removePosResourceCache(pos);
            }
        }

        // find out the new creative need to be downloaded.
        iterator = newPosMap.values().iterator();
        // Pass four stages every config position whose creative is not cached. stageCreativeMap
        // keeps a single position per crid, so each creative is downloaded once, while stagePosMap
        // lists every position waiting for it. For example, positions 3 and 4 sharing an uncached
        // crid 9 both go to currentPos, but only one of them goes to downloadPos.
        while (iterator.hasNext()) {
            Pos pos = iterator.next();
            if (!mCreativeMap.containsKey(pos.getCrid())) {
                if (!stageCreativeMap.containsKey(pos.getCrid())) {
                    stageCreativeMap.put(pos.getCrid(), pos);
                }
                if (!stagePosMap.containsKey(pos.getId())) {
                    stagePosMap.put(pos.getId(), pos);
                }
            }
        }

        // The same cached and deleted lists are stored for getLastCachedPos and getLastDeletedPos
        // and handed to the LazyConfig.
        mLastCachedPos.set(cachePosList);
        mLastDeletedPos.set(delPosList);
        lazyConfig.setCurrentPos(new ArrayList<>(stagePosMap.values()));
        lazyConfig.setDownloadPos(new ArrayList<>(stageCreativeMap.values()));
        lazyConfig.setDeletePos(delPosList);
        lazyConfig.setCachedPos(cachePosList);
    }

    private void updateEndcard(List<EndCard> serverEcs, LazyConfig lazyConfig) {
        List<EndCard> downloadEcList;
        List<EndCard> delEcList;
        List<EndCard> cachedEcList;
        List<EndCard> serverEcList;

        serverEcList = new ArrayList<>();
        // End cards that already have a web view in EcWebView are left out. If such a card was
        // cached here, it is therefore treated as deleted below.
        for (EndCard endCard : serverEcs) {
            if (EcWebView.getInstance().getEcWeb(endCard.getId()) == null) {
                serverEcList.add(endCard);
            }
        }

        downloadEcList = new LinkedList<>();
        delEcList = new LinkedList<>();
        cachedEcList = new LinkedList<>();
        // Each locally known end card that is absent from the filtered server list is removed from
        // the map, its files are deleted and it is reported as deleted. Every other card is
        // reported as cached.
        Iterator<EndCard> iterator = mEndCardMap.values().iterator();
        while (iterator.hasNext()) {
            EndCard endCard = iterator.next();
            if (!searchFromList(endCard, serverEcList)) {
                mEndCardMap.remove(endCard.getId());
                removeEndcardResourceCache(endCard);
                delEcList.add(endCard);
            } else {
                cachedEcList.add(endCard);
            }
        }

        // Server cards not yet in the map are recorded and listed for download. Because they are
        // recorded now, a later update lists them as cached rather than downloading them again.
        iterator = serverEcList.iterator();
        while (iterator.hasNext()) {
            EndCard endCard = iterator.next();
            if (!mEndCardMap.containsKey(endCard.getId())) {
                mEndCardMap.put(endCard.getId(), endCard);
                downloadEcList.add(endCard);
            }
        }

        lazyConfig.setDownloadEc(downloadEcList);
        lazyConfig.setDeleteEc(delEcList);
        lazyConfig.setCachedEc(cachedEcList);
    }


    /**
     * Deletes the cached files of a position unless another position still uses its creative.
     */
    private void removePosResourceCache(Pos delPos) {
        // The deleted position itself is skipped by id. Any other local position with the same
        // crid means the shared files are still in use, so nothing is deleted.
        for (Pos pos : mPosMap.values()) {
            if (pos.getId() == delPos.getId()) {
                continue;
            }
            if (pos.getCrid() == delPos.getCrid()) {
                return;
            }
        }
        // Both the data file and its companion with the "-header" suffix are deleted for the
        // position url.
        Cache.deleteCacheFile(BTUtil.getApplication(), delPos.getUrl(), null);
        Cache.deleteCacheFile(BTUtil.getApplication(), delPos.getUrl(), "-header");
    }

    /**
     * Deletes the cached files of every url of the end card.
     */
    private void removeEndcardResourceCache(EndCard delEndcard) {
        // Each url of the card has its data file and its "-header" file deleted.
        for (String url : delEndcard.getUrls()) {
            Cache.deleteCacheFile(BTUtil.getApplication(), url, null);
            Cache.deleteCacheFile(BTUtil.getApplication(), url, "-header");
        }
    }

    /**
     * Returns true if any card in the list has the same id. On API 24 and above a stream counts
     * all matches; below that a loop stops at the first match. Both give the same answer.
     */
    public boolean searchFromList(final EndCard endCard, List<EndCard> endCards) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Stream<EndCard> stream = endCards.stream().filter(new Predicate<EndCard>() {
                @Override
                public boolean test(EndCard o) {
                    if (endCard.getId() == o.getId()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            if (stream != null && stream.count() > 0) {
                return true;
            }
        } else {
            // look for an end card with the same id
            for (EndCard temp : endCards) {
                if (endCard.getId() == temp.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<Pos> getLastCachedPos() {
        return mLastCachedPos.get();
    }

    public List<Pos> getLastDeletedPos() {
        return mLastDeletedPos.get();
    }

    /**
     * Keys no longer in the config are removed and all current keys are then written. If two
     * positions share a key, the id of the later one in the list wins.
     */
    private void updatePosKey(List<Pos> position) {
        Map<String, Integer> newPosKeyMap = new HashMap<>();
        for (Pos pos : position) {
            newPosKeyMap.put(pos.getKey(), pos.getId());
        }
        // remove deleted pos id
        for (String key : mPosKeyMap.keySet()) {
            if (!newPosKeyMap.containsKey(key)) {
                mPosKeyMap.remove(key);
            }
        }
        // register new pos key
        for (Map.Entry<String, Integer> entry : newPosKeyMap.entrySet()) {
            mPosKeyMap.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns null for a key that is not in the last config.
     */
    public Integer getPosId(String key) {
        return mPosKeyMap.get(key);
    }
}
