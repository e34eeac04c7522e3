/*
 * Tracks end-card resources: end cards saved during this run, plus a set restored from a Base64
 * JSON record kept in DataCache. init subscribes to DataCache, and the first notification rebuilds
 * the restored set from the "EndCard" entry, keeping only ids whose index.html is on disk and
 * reporting the rest, then unsubscribes. download queues one EcResRunnable per end card on
 * WorkExecutor and tallies results in shared atomic counters, telling the listener once when every
 * task has reported. save puts an end card in the in-memory map and rewrites the stored record
 * with the id and ver of every entry.
 */
package com.talrinix.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.EndCard;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsManager implements Observer {

    /**
     * End cards saved during this run, keyed by id; encode serializes this map, so it is the
     * source of the persisted record, and isEndCardReady looks only here.
     */
    private Map<Integer, EndCard> mEndCardMap = new ConcurrentHashMap<>();

    /**
     * Stays null until syncData finds a non-empty stored record; after that it holds only the
     * restored end cards whose file exists.
     */
    private Map<Integer, EndCard> mLocalEc;

    /**
     * These counters, mTotal and mListener describe one download batch; a new download call
     * replaces all of them, so a batch still running would be counted against the new total.
     */
    private AtomicInteger mSuccessCount;
    private AtomicInteger mFailedCount;

    private static final String EVENT_EC_RES_NOT_FOUND = "ec_res_not_found";

    private OnResDownload mListener;
    private int mTotal;

    /**
     * Holder idiom: INSTANCE is built on first access through class initialization, which the JVM
     * runs once even across threads.
     */
    public static AssetsManager getInstance() {
        return AssetsHolder.INSTANCE;
    }

    private static final class AssetsHolder {
        private static final AssetsManager INSTANCE = new AssetsManager();
    }

    private AssetsManager() {
    }

    /**
     * Must run before DataCache notifies observers, otherwise syncData never runs and getLocalEc
     * keeps returning null.
     */
    public void init() {
        DataCache.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Sync happens once: the observer is removed right after, so later DataCache changes do
        // not rebuild mLocalEc.
        syncData();
        DataCache.getInstance().deleteObserver(this);
    }

    public Map<Integer, EndCard> getLocalEc() {
        return mLocalEc;
    }

    /**
     * error is an out-parameter that needs at least one slot; on false, error[0] holds the reason
     * from the first failing check (unknown id, empty path, missing file).
     */
    public boolean isEndCardReady(int ecId, String[] error) {
        EndCard endCard = getById(ecId);
        if (endCard == null) {
            error[0] = String.format("get endCard by id %d failed", ecId);
            DeveloperLog.LogD("AssetsManager::isEndCardReady",  error[0]);
            return false;
        }

        String filePath = endCard.getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            error[0] = String.format("get file path from endCard %d failed", ecId);
            DeveloperLog.LogD("AssetsManager::isEndCardReady",  error[0]);
            return false;
        }

        // strip the "file://" prefix
        boolean isExist = Cache.existFile(filePath.substring(7));
        if (!isExist) {
            error[0] = String.format("%s is not exist", filePath.substring(7));
            DeveloperLog.LogD("AssetsManager::isEndCardReady",  error[0]);
            return false;
        }
        return true;
    }

    public Map<Integer, EndCard> getEc() {
        return mEndCardMap;
    }

    public EndCard getById(int id) {
        return mEndCardMap.get(id);
    }

    /**
     * A null or empty list fails at once with (false, 1). Otherwise the listener later gets true
     * only if every end card succeeds; idList is passed unchanged to each runnable.
     */
    public void download(List<EndCard> ecList, List<Integer> idList, OnResDownload listener) {
        if (ecList == null || ecList.size() == 0) {
            if (listener != null) {
                listener.onDownLoadResult(false, 1);
            }
            return;
        }

        // Counters are reset before any task is queued, because callbacks can arrive on worker
        // threads as soon as reqExecute submits.
        mSuccessCount = new AtomicInteger(0);
        mFailedCount = new AtomicInteger(0);

        mListener = listener;
        mTotal = ecList.size();
        for (EndCard endCard : ecList) {
            EcResRunnable runnable = new EcResRunnable(endCard, idList, new EcResDownloadCallback());
            WorkExecutor.reqExecute(runnable);
        }
    }

    /**
     * Reaches the manager through the singleton, so each result counts toward whichever batch is
     * stored there when it arrives.
     */
    private static class EcResDownloadCallback implements EcResRunnable.OnEcDownloadResult {

        @Override
        public void onDownloadResult(boolean result) {
            if (result) {
                AssetsManager.getInstance().mSuccessCount.incrementAndGet();
            } else {
                AssetsManager.getInstance().mFailedCount.incrementAndGet();
            }
            AssetsManager.getInstance().checkShouldCallback();
        }
    }

    /**
     * Stored value is Base64 of a JSON array of {id, ver}. An error mid-loop is logged and
     * reported, and entries added before it stay in mLocalEc.
     */
    private void syncData() {
        String endCardData = DataCache.getInstance().get("EndCard", String.class);
        DeveloperLog.LogD("endCard syncData original Data: " + endCardData);
        if (TextUtils.isEmpty(endCardData)) {
            return;
        }

        mLocalEc = new ConcurrentHashMap<>();

        try {
            String base64Json = new String(Base64.decode(endCardData, Base64.DEFAULT));
            DeveloperLog.LogD("endCard syncData : " + base64Json);
            JSONArray jsonArray = new JSONArray(base64Json);
            for(int i = 0; i < jsonArray.length(); i++) {
                EndCard endCard = decodeEndCard(jsonArray, i);
                if (endCard == null) {
                    continue;
                }
                if (Cache.existFile(getFilePath(endCard.getId()).substring(7))) {
                    endCard.setFilePath(getFilePath(endCard.getId()));
                    mLocalEc.put(endCard.getId(), endCard);
                } else {
                    LrHelper.report(null, buildResNotFoundEvent(endCard));
                }
            }
        } catch (Throwable t) {
            DeveloperLog.LogE("EndCard SyncData Error : " + t.getLocalizedMessage());
            LrHelper.reportSdkException(null, String.format("syncData error, %s", t.getMessage()), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Synchronized so concurrent saves encode one at a time; put comes first so the new entry is
     * in the written record. If storing fails, the entry still stays in memory.
     */
    synchronized void save(EndCard endCard) {
        try {
            mEndCardMap.put(endCard.getId(), endCard);
            DataCache.getInstance().set("EndCard", encode());
        } catch (Throwable t) {
            DeveloperLog.LogE("Save EndCard Error : " + t.getLocalizedMessage());
            LrHelper.reportSdkException(null, String.format("save %s error, %s", endCard.getFilePath(), t.getMessage()), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    String getFilePath(int id) {
        return "file://" + getEcDir(id) + File.separator + "index.html";
    }

    /**
     * Without an application context the prefix is empty, so id 7 gives "/talrinix/7".
     */
    String getEcDir(int id) {
        StringBuilder path = new StringBuilder();
        Context context = BTUtil.getApplication();
        path.append(context != null ? context.getFilesDir().getAbsolutePath() : "");
        path.append(File.separator);
        path.append("talrinix");
        path.append(File.separator);
        path.append(id);

        DeveloperLog.LogD("EndCard file dir : " + path.toString());

        return path.toString();
    }

    /**
     * Only id and ver are stored; syncData rebuilds the file path from the id. Base64.DEFAULT adds
     * line breaks, which the DEFAULT decode in syncData accepts.
     */
    private String encode() throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<Integer, EndCard> entry : mEndCardMap.entrySet()) {
            EndCard endCard = entry.getValue();
            if (endCard == null) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", endCard.getId());
            jsonObject.put("ver", endCard.getVer());
            jsonArray.put(jsonObject);
        }

        String json = jsonArray.toString();
        DeveloperLog.LogD("Save EndCards : " + json);

        return new String(Base64.encode(json.getBytes(), Base64.DEFAULT));
    }

    /**
     * optInt yields 0 when "id" or "ver" is missing or not numeric, so such an entry maps to id 0.
     */
    private EndCard decodeEndCard(JSONArray jsonArray, int index) {
        JSONObject jsonObject = jsonArray.optJSONObject(index);
        if (jsonObject == null) {
            return null;
        }
        EndCard endCard = new EndCard();
        endCard.setId(jsonObject.optInt("id"));
        endCard.setVer(jsonObject.optInt("ver"));
        return endCard;
    }

    /**
     * The count check and clearing mListener share one lock, so when the last two tasks finish
     * together the listener still fires only once.
     */
    private synchronized void checkShouldCallback() {
        if (mSuccessCount.get() + mFailedCount.get() == mTotal) {
            if (mListener != null) {
                mListener.onDownLoadResult(mSuccessCount.get() == mTotal, 1);
                mListener = null;
            }
        }
    }

    private JSONObject buildResNotFoundEvent(EndCard endCard) throws Exception {
        JSONObject jsonObject = new JSONObject();
        WebViewUtils.appendEventData(jsonObject, "event", EVENT_EC_RES_NOT_FOUND);
        WebViewUtils.appendEventData(jsonObject, "tid", "sdk");
        WebViewUtils.appendEventData(jsonObject, "ecid", endCard.getId());
        return jsonObject;
    }

    /**
     * Deletes the whole talrinix directory with every end card; the maps are left untouched, so
     * their entries can point at removed files.
     */
    public boolean clearFiles(Context context) {
        boolean success = true;
        StringBuilder path = new StringBuilder();
        path.append(context != null ? context.getFilesDir().getAbsolutePath() : "");
        path.append(File.separator);
        path.append("talrinix");
        File file = new File(path.toString());
        success = IOUtil.deleteDirWihtFile(file) && success;
        return success;
    }
}
