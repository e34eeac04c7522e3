/*
 * Reads the Config from DataCache memory, copies the event, adds position ids, and posts the JSON
 * on a WorkExecutor thread. reportSdkException wraps a message and code location as an event and
 * goes through report. Errors in building or sending are logged and never thrown to the caller.
 */
package com.talrinix.sdk.utils.helper;

import android.text.TextUtils;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.WorkExecutor;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts events and SDK exceptions to the config's api.log URL; before a config is loaded they are dropped.
 */
public class LrHelper {
    private static final String LOG_TAG = "LrHelper";

    /**
     * Posts the event, with the position's "pid", "crid" and "ecid" when a position is given.
     */
    public static void report(Pos pos, JSONObject event) {
        // The config is kept in memory under "Config"; a missing config, api section or log URL
        // means the event is only logged at debug level.
        Config config = DataCache.getInstance().getFromMem("Config", Config.class);
        if (config == null || config.getApi() == null || TextUtils.isEmpty(config.getApi().getLog())) {
            DeveloperLog.LogD(LOG_TAG, "no config loaded, event dropped: " + event);
            return;
        }
        final String url = config.getApi().getLog();
        final byte[] body;
        try {
            // Copies the event through its string form so adding pid, crid and ecid leaves the
            // caller's object unchanged; these ids overwrite same-named keys.
            JSONObject json = new JSONObject(event.toString());
            if (pos != null) {
                json.put("pid", pos.getId());
                json.put("crid", pos.getCrid());
                json.put("ecid", pos.getEcid());
            }
            // The body is built on the calling thread, so the worker task only sends bytes.
            body = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            DeveloperLog.LogE(LOG_TAG, e);
            return;
        }
        WorkExecutor.reqExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is not read, and a failed send is logged without retry.
                    AdRequest.post()
                            .url(url)
                            .headers(HeaderUtils.getBaseHeaders())
                            .body(new ByteRequestBody(body))
                            .connectTimeout(30 * 1000)
                            .readTimeout(60 * 1000)
                            .execute();
                } catch (Exception e) {
                    DeveloperLog.LogE(LOG_TAG, e);
                }
            }
        });
    }

    /**
     * Produces {"event":"sdk_exception","tid":"sdk","data":{"msg","file","method"}}, plus the
     * position ids when pos is non-null; a null value leaves its key out of data.
     */
    public static void reportSdkException(Pos pos, String msg, String fileName, String methodName) {
        try {
            JSONObject data = new JSONObject();
            data.put("msg", msg);
            data.put("file", fileName);
            data.put("method", methodName);
            JSONObject event = new JSONObject();
            event.put("event", "sdk_exception");
            event.put("tid", "sdk");
            event.put("data", data);
            report(pos, event);
        } catch (Exception e) {
            DeveloperLog.LogE(LOG_TAG, e);
        }
    }
}
