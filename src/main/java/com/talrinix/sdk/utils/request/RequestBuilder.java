/*
 * Builds the config request URLs and JSON bodies from DataCache values, and the event objects
 * handed to web content. The bodies read AppId and AppLanguage from memory and uuid from
 * preferences, so DataCache.init must run first. buildSDKInitEvent nests buildPositionJson's
 * output inside a WebViewUtils event.
 */
package com.talrinix.sdk.utils.request;

import android.text.TextUtils;

import com.talrinix.sdk.BTRect;
import com.talrinix.sdk.utils.WebViewUtils;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Pos;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * URLs and bodies of the requests to the SDK's server, and the position data handed to web content.
 */
public class RequestBuilder {

    public static String buildConfigUrl(String baseUrl) {
        // Plain concatenation, so baseUrl needs its trailing slash: "b/" gives "b/config". An
        // empty or null base gives "".
        return TextUtils.isEmpty(baseUrl) ? "" : baseUrl + "config";
    }

    public static String buildLazyConfigUrl(String baseUrl) {
        return TextUtils.isEmpty(baseUrl) ? "" : baseUrl + "lazyConfig";
    }

    /**
     * {"appId", "lang" (set by BTManager.setAppLanguage), "uuid" (kept from the last config)}
     */
    public static byte[] buildConfigRequestBody() throws JSONException {
        return buildBody().toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The config request body plus "lazyPos": the ids of the lazy positions wanted.
     */
    public static byte[] buildLazyConfigRequestBody(List<Integer> lazyPos) throws JSONException {
        // Shares buildBody with the plain config request, so both carry the same appId, lang and
        // uuid.
        JSONObject body = buildBody();
        body.put("lazyPos", new JSONArray(lazyPos));
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject buildBody() throws JSONException {
        JSONObject body = new JSONObject();
        // A null value removes its key, so a request made before any uuid is stored has no "uuid".
        body.put("appId", DataCache.getInstance().getFromMem("AppId", String.class));
        body.put("lang", DataCache.getInstance().getFromMem("AppLanguage", String.class));
        body.put("uuid", DataCache.getInstance().get("uuid", String.class));
        return body;
    }

    public static JSONObject buildPositionJson(Pos pos) throws JSONException {
        if (pos == null) {
            // A null position gives null; in buildSDKInitEvent, putting that null drops the "pos"
            // key.
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("id", pos.getId());
        json.put("type", pos.getType());
        json.put("crid", pos.getCrid());
        json.put("ecid", pos.getEcid());
        json.put("key", pos.getKey());
        json.put("source", pos.getSource());
        json.put("ecps", pos.getEcps());
        json.put("crps", pos.getCrps());
        // The key is lower-case "ectype", unlike the getter's name.
        json.put("ectype", pos.getEcType());
        json.put("mpid", pos.getMpid());
        json.put("cpid", pos.getCpid());
        json.put("ecurl", pos.getEcurl());
        BTRect rect = pos.getRect();
        // The rect object is added only when the position has one.
        if (rect != null) {
            JSONObject rectJson = new JSONObject();
            rectJson.put("left", rect.getLeft());
            rectJson.put("top", rect.getTop());
            rectJson.put("width", rect.getWidth());
            rectJson.put("height", rect.getHeight());
            json.put("rect", rectJson);
        }
        return json;
    }

    /**
     * For example, event "init" with isEc 1 gives
     * {"event":"init","isEc":1,"pos":{...},"ecData":{...}}; a null pos or ecData leaves its key
     * out.
     */
    public static JSONObject buildSDKInitEvent(String event, int isEc, Pos pos, JSONObject ecData) throws JSONException {
        JSONObject jsonObject = WebViewUtils.buildEventData(event);
        WebViewUtils.appendEventData(jsonObject, "isEc", isEc);
        WebViewUtils.appendEventData(jsonObject, "pos", buildPositionJson(pos));
        WebViewUtils.appendEventData(jsonObject, "ecData", ecData);
        return jsonObject;
    }
}
