/*
 * Reads the config's pt URL on the calling thread, then builds and posts the body on a
 * WorkExecutor thread. A missing config or URL drops the token with a debug log, and request
 * errors are only logged.
 */
package com.talrinix.sdk.utils.helper;

import android.text.TextUtils;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts the push token {"appId", "uuid", "token"} to the config's api.pt URL.
 */
public class PtHelper {
    private static final String LOG_TAG = "PtHelper";

    public static void report(final String pushToken) {
        Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        // Same rule as LrHelper: nothing is sent until a config with this URL is in memory.
        if (config == null || config.getApi() == null || TextUtils.isEmpty(config.getApi().getPt())) {
            DeveloperLog.LogD(LOG_TAG, "no config loaded, push token dropped");
            return;
        }
        final String url = config.getApi().getPt();
        WorkExecutor.reqExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    // AppId and uuid are read when the task runs, not when report is called.
                    // JSONObject.put with a null value removes the key, so an unset AppId or uuid
                    // is left out of the body.
                    JSONObject json = new JSONObject();
                    json.put("appId", DataCache.getInstance().getFromMem("AppId", String.class));
                    json.put("uuid", DataCache.getInstance().get("uuid", String.class));
                    json.put("token", pushToken);
                    // The response is ignored and there is no retry.
                    AdRequest.post()
                            .url(url)
                            .headers(HeaderUtils.getBaseHeaders())
                            .body(new ByteRequestBody(json.toString().getBytes(StandardCharsets.UTF_8)))
                            .connectTimeout(30 * 1000)
                            .readTimeout(60 * 1000)
                            .execute();
                } catch (Exception e) {
                    DeveloperLog.LogE(LOG_TAG, e);
                }
            }
        });
    }
}
