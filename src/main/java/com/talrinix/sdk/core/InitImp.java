/*
 * Each stage passes control to the next through a request callback or a Runnable, so a single init
 * can cross several threads. Any stage that fails calls onError, which logs, reports and ends the
 * chain without starting later stages. sInit is cleared at the start of init and set only in
 * finish, so isInit and riskConfig report success only after the whole chain has completed.
 */
package com.talrinix.sdk.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.talrinix.sdk.BTInitCallback;
import com.talrinix.sdk.BTRiskConfigCallback;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.LazyConfig;
import com.talrinix.sdk.utils.BTHandler;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;
import com.talrinix.sdk.view.NotificationStyleConfigCache;
import com.talrinix.sdk.view.PushToast;
import com.talrinix.sdk.web.EcWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start, run on WorkExecutor: load the kept data, fetch and parse the config from the server named by the
 * manifest meta-data "com.talrinix.sdk.BASE_URL", download the creatives and end cards, create the end-card web views,
 * fetch the lazy positions, report a held push token, then tell the callback (on the main thread).
 */
public class InitImp {
    private static final String LOG_TAG = "InitImp";
    private static final String META_BASE_URL = "com.talrinix.sdk.BASE_URL";
    /**
     * Static and atomic, because isInit may read it from any thread. It is cleared by every init
     * and set only by finish, so a failed init leaves it false.
     */
    private static final AtomicBoolean sInit = new AtomicBoolean(false);

    /**
     * Returns at once and does the work on WorkExecutor. Calling it again clears sInit, so isInit
     * reads false until the new run finishes, even if an earlier init had succeeded.
     */
    public static void init(Context context, String appId, final BTInitCallback callback) {
        sInit.set(false);
        BTUtil.setApplication(context);
        DataCache.getInstance().setToMem("AppId", appId);
        WorkExecutor.reqExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    requestConfig(callback);
                } catch (Exception e) {
                    onError(callback, "init failed, " + e);
                }
            }
        });
    }

    public static void setAppLanguage(String language) {
        DataCache.getInstance().setToMem("AppLanguage", language);
    }

    public static boolean isInit() {
        return sInit.get();
    }

    /**
     * Keeps the toast style ("titleSize", "titleColor", "bgColor", "gravity", ...) for the toasts that follow.
     */
    public static void setToastMessage(String jsonMsg, int duration) {
        NotificationStyleConfigCache.setNotificationStyleConfig(jsonMsg);
    }

    /**
     * Shows {"type", "title", "body", "imgUri"} as a toast in the kept style.
     */
    public static void toastMessage(Context context, String jsonMsg, int duration) {
        // Missing keys fall back to org.json's opt defaults, so only text that does not parse as a
        // JSON object ends up in the catch.
        try {
            JSONObject json = new JSONObject(jsonMsg);
            PushToast.ToastInfo info = new PushToast.ToastInfo();
            info.type = json.optInt("type");
            info.title = json.optString("title");
            info.body = json.optString("body");
            info.imgUri = json.optString("imgUri");
            info.duration = duration;
            PushToast.show(context, info);
        } catch (JSONException e) {
            // When the JSON is bad no toast is shown; the error is logged at debug level and
            // reported.
            DeveloperLog.LogD(LOG_TAG, String.format("toastMessage %s exception, %s", jsonMsg, e.getLocalizedMessage()));
            LrHelper.reportSdkException(null, e.getMessage(), CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        }
    }

    /**
     * Answers the loaded config's risk value (app.rsc) on the main thread; before init, an error.
     */
    public static void riskConfig(final BTRiskConfigCallback callback) {
        // The config is read on the calling thread before the runnable is posted, while isInit is
        // read later on the main thread.
        final Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns an error before init finishes or after a failed init, even though
                // onConfig stores the config in memory well before the chain ends.
                if (!isInit() || config == null) {
                    callback.onError("sdk is not initialized");
                } else if (config.getApp() == null) {
                    callback.onError("config has no app");
                } else {
                    callback.onSuccess(config.getApp().getRsc());
                }
            }
        });
    }

    private static void requestConfig(final BTInitCallback callback) throws Exception {
        final Context context = BTUtil.getApplication();
        // First DataCache.init, run before the request; onConfig calls it again once the config is
        // stored.
        DataCache.getInstance().init(context);
        // getString returns null when the key is absent; if the whole bundle is missing, this line
        // throws and the error reaches init's catch.
        final String baseUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString(META_BASE_URL);
        // A failed request becomes an init error. Any exception thrown inside onConfig is caught
        // here and reported as "init failed".
        ConfigurationHelper.getConfiguration(baseUrl, new Request.OnRequestCallback() {
            @Override
            public void onRequestSuccess(Response response) {
                try {
                    onConfig(context, baseUrl, response, callback);
                } catch (Exception e) {
                    onError(callback, "init failed, " + e);
                }
            }

            @Override
            public void onRequestFailed(String error) {
                onError(callback, "config request failed, " + error);
            }
        });
    }

    private static void onConfig(final Context context, final String baseUrl, Response response,
                                 final BTInitCallback callback) {
        // A null result ends init with the response's status code; a body of zero length ends it
        // as an empty config.
        byte[] data = ConfigurationHelper.checkResponse(response);
        if (data == null) {
            onError(callback, "config request failed, code " + response.code());
            return;
        }
        if (data.length == 0) {
            onError(callback, "config is empty");
            return;
        }
        final Config config;
        try {
            // A parse error ends init with the exception's message and does not reach the catch in
            // requestConfig's callback.
            config = ConfigurationHelper.formatConfig(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            onError(callback, "bad config, " + e.getMessage());
            return;
        }
        if (config.getPos() == null) {
            onError(callback, "config has no position");
            return;
        }
        // Stored in memory under "Config", the key riskConfig reads.
        DataCache.getInstance().setToMem("Config", config);
        // restore the kept end cards now that their missing ones can be reported
        AssetsManager.getInstance().init();
        DataCache.getInstance().init(context);
        // Creatives download one by one on this thread. The first failure ends init, and positions
        // added before it stay registered in PosManager.
        for (Pos pos : config.getPos()) {
            if (!loadCreative(context, pos)) {
                onError(callback, "download creative failed, " + pos.getUrl());
                return;
            }
            PosManager.getInstance().addPos(pos);
        }
        // The nested callbacks fix the order: end cards, then their web views, then lazy
        // positions. Each step starts only after the previous one reports success.
        downloadEndCards(config.getEcs(), callback, new Runnable() {
            @Override
            public void run() {
                initEcWebViews(context, new Runnable() {
                    @Override
                    public void run() {
                        loadLazyPositions(context, baseUrl, config, callback);
                    }
                });
            }
        });
    }

    private static void loadLazyPositions(final Context context, String baseUrl, Config config,
                                          final BTInitCallback callback) {
        // With no lazy positions, init finishes here and no second request is sent.
        if (config.getLazyPos() == null) {
            finish(callback);
            return;
        }
        try {
            // POST with a 30 s connect timeout and a 60 s read timeout, following redirects. The
            // body is built from the config's lazy positions.
            AdRequest.post()
                    .url(RequestBuilder.buildLazyConfigUrl(baseUrl))
                    .headers(HeaderUtils.getBaseHeaders())
                    .body(new ByteRequestBody(RequestBuilder.buildLazyConfigRequestBody(config.getLazyPos())))
                    .connectTimeout(30 * 1000)
                    .readTimeout(60 * 1000)
                    .instanceFollowRedirects(true)
                    .callback(new Request.OnRequestCallback() {
                        @Override
                        public void onRequestSuccess(Response response) {
                            try {
                                onLazyConfig(context, response, callback);
                            } catch (Exception e) {
                                onError(callback, "bad lazy config, " + e.getMessage());
                            }
                        }

                        @Override
                        public void onRequestFailed(String error) {
                            onError(callback, "lazy config request failed, " + error);
                        }
                    })
                    .performRequest(context);
        } catch (JSONException e) {
            // A JSON error while the request is being built ends init before anything is sent.
            onError(callback, "lazy config request failed, " + e.getMessage());
        }
    }

    private static void onLazyConfig(final Context context, Response response, final BTInitCallback callback)
            throws Exception {
        byte[] data = ConfigurationHelper.checkResponse(response);
        if (data == null) {
            onError(callback, "lazy config request failed, code " + response.code());
            return;
        }
        // A null lazy config counts as success with nothing to add, unlike a failed response,
        // which is an error.
        Config lazyConfig = ConfigurationHelper.formatLazyConfig(new String(data, StandardCharsets.UTF_8));
        if (lazyConfig == null) {
            finish(callback);
            return;
        }
        // The LazyConfig returned here drives the steps below in a fixed order: creatives for the
        // current positions, then the kept creatives, then end cards.
        final LazyConfig orderConfig = DelayPositionDownloadCache.getInstance().update(lazyConfig);
        // If this list is null, the loop throws; the catch in loadLazyPositions' callback turns
        // that into a "bad lazy config" error.
        for (Pos pos : orderConfig.getCurrentPos()) {
            if (!loadCreative(context, pos)) {
                onError(callback, "download creative failed, " + pos.getUrl());
                return;
            }
        }
        for (Pos pos : orderConfig.getDownloadPos()) {
            DelayPositionDownloadCache.getInstance().updateCreative(pos);
        }
        downloadEndCards(orderConfig.getDownloadEc(), callback, new Runnable() {
            @Override
            public void run() {
                // Current positions are committed and marked as cached only after their end cards
                // download, so a failed end card leaves them unmarked.
                for (Pos pos : orderConfig.getCurrentPos()) {
                    DelayPositionDownloadCache.getInstance().updatePos(pos);
                    DelayPositionDownloadCache.getInstance().addCachedPos(pos.getId());
                }
                // Web views are created again so that end cards from the lazy config get theirs;
                // finish runs after that.
                initEcWebViews(context, new Runnable() {
                    @Override
                    public void run() {
                        finish(callback);
                    }
                });
            }
        });
    }

    /**
     * Downloads the creative: text/html becomes the position's page, application/zip is unpacked to
     * files/talrinix/pos/&lt;crid&gt;/ and the position's file is its index.html.
     */
    private static boolean loadCreative(Context context, Pos pos) {
        // Any content type other than text/html or application/zip, including null, makes the
        // position fail.
        String contentType = Cache.download(context, pos.getUrl());
        File file = Cache.getCacheFile(context, pos.getUrl(), null);
        try {
            if ("text/html".equals(contentType)) {
                pos.setFile(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } else if ("application/zip".equals(contentType)) {
                // Creatives that share a crid unpack into the same folder; for example crid 7
                // gives <filesDir>/talrinix/pos/7/index.html.
                File dir = new File(context.getFilesDir(), "talrinix" + File.separator + "pos" + File.separator + pos.getCrid());
                IOUtil.unzip(file, dir);
                pos.setFile("file://" + dir.getAbsolutePath() + File.separator + "index.html");
            } else {
                return false;
            }
        } catch (Exception e) {
            DeveloperLog.LogE(LOG_TAG, e);
            return false;
        }
        // Set only on success, after the file field has been filled.
        pos.setMimeType(contentType);
        return true;
    }

    /**
     * Downloads the end cards (those kept on disk at the same version are only restored), then runs next.
     */
    private static void downloadEndCards(List<EndCard> ecs, final BTInitCallback callback, final Runnable next) {
        // With no end cards, next runs immediately on the calling thread.
        if (ecs == null || ecs.isEmpty()) {
            next.run();
            return;
        }
        // Collects the ids whose kept copy has the same version; EcResRunnable restores these
        // without downloading. For example, kept ver 3 with config ver 3 is restored, while config
        // ver 4 is downloaded again.
        List<Integer> idList = new ArrayList<>();
        Map<Integer, EndCard> localEc = AssetsManager.getInstance().getLocalEc();
        if (localEc != null) {
            for (EndCard endCard : ecs) {
                EndCard local = localEc.get(endCard.getId());
                if (local != null && local.getVer() == endCard.getVer()) {
                    idList.add(endCard.getId());
                }
            }
        }
        AssetsManager.getInstance().download(ecs, idList, new OnResDownload() {
            @Override
            public void onDownLoadResult(boolean allSucceeded, int type) {
                // The type argument is not read here. If the batch reports failure, init ends and
                // next never runs.
                if (allSucceeded) {
                    next.run();
                } else {
                    onError(callback, "download end card failed");
                }
            }
        });
    }

    /**
     * Creates the web views of the end cards not shown yet (on the main thread), then runs next on WorkExecutor.
     */
    private static void initEcWebViews(Context context, final Runnable next) {
        // When onFinish fires, next is queued on WorkExecutor, so the following network and disk
        // work does not run on the thread that called onFinish.
        EcWebView.getInstance().init(context, new EcWebView.InitCallBack() {
            @Override
            public void onFinish() {
                WorkExecutor.reqExecute(next);
            }
        });
    }

    private static void finish(final BTInitCallback callback) {
        // Set before the token check and before the callback is posted, so isInit is already true
        // when onSuccess runs.
        sInit.set(true);
        BTManager.checkTokenStatus();
        DeveloperLog.LogD(LOG_TAG, "init success");
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed: the flag is still set and the token status still
                // checked.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private static void onError(final BTInitCallback callback, final String msg) {
        // Shared error path for every stage: log, report, then post to the callback on the main
        // thread. sInit is left unchanged, so it stays false from the start of init.
        DeveloperLog.LogE(LOG_TAG, msg);
        LrHelper.reportSdkException(null, msg, CodeAttributes.getFileName(), CodeAttributes.getMethodName());
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(msg);
                }
            }
        });
    }
}
