/*
 * Builds and sends the SDK configuration request, then turns the server's JSON reply into a Config
 * model. getConfiguration posts the request body to a URL built from the base URL and hands the
 * outcome to the caller's callback. checkResponse reduces a Response to its body bytes, or null
 * when it cannot be used. formatConfig parses the full configuration, and formatLazyConfig parses
 * a reply that carries only positions and end cards, each using the private list parsers below.
 * All members are static, and the only state touched is the uuid written to DataCache.
 */
package com.talrinix.sdk.utils.helper;

import android.text.TextUtils;

import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.CodeAttributes;
import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Api;
import com.talrinix.sdk.utils.model.App;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.EndCard;
import com.talrinix.sdk.utils.model.IMConfig;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.utils.model.User;
import com.talrinix.sdk.utils.request.HeaderUtils;
import com.talrinix.sdk.utils.request.RequestBuilder;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.ByteRequestBody;
import com.talrinix.sdk.utils.request.network.Headers;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; callers never create an instance.
 */
public class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * A null callback is reported and the method returns without a request, because no one could
     * receive the result. An empty URL is passed to the callback as a failure before it is
     * reported. Otherwise the request uses a 30 000 ms connect timeout, a 60 000 ms read timeout
     * and follows redirects, and the callback receives its result.
     */
    public static void getConfiguration(String baseUrl, Request.OnRequestCallback requestCallback) throws Exception {
        if (requestCallback == null) {
            LrHelper.reportSdkException(null, "requestCallback is null", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        String url = RequestBuilder.buildConfigUrl(baseUrl);

        if (TextUtils.isEmpty(url)) {
            requestCallback.onRequestFailed("empty Url");
            LrHelper.reportSdkException(null, "empty url", CodeAttributes.getFileName(), CodeAttributes.getMethodName());
            return;
        }
        Headers headers = HeaderUtils.getBaseHeaders();
        DeveloperLog.LogD("bt.time", "start init request");
        AdRequest.post()
                .url(url)
                .headers(headers)
                .body(new ByteRequestBody(RequestBuilder.buildConfigRequestBody()))
                .connectTimeout(30 * 1000)
                .readTimeout(60 * 1000)
                .instanceFollowRedirects(true)
                .callback(requestCallback)
                .performRequest(BTUtil.getApplication());
    }

    /**
     * Returns null for a missing response, any status other than 200, or any exception while
     * reading the body. This lets callers treat null as the single failure signal.
     */
    public static byte[] checkResponse(Response response) {
        if (response == null) {
            return null;
        }
        if (response.code() != 200) {
            return null;
        }
        byte[] data;
        try {
            data = response.body().byteArray();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Throws if the text is not a JSON object. Missing app, user, api or im sections leave those
     * Config fields unset. Keys read with optInt and optString fall back to their defaults instead
     * of throwing.
     */
    public static Config formatConfig(String response) throws Exception {
        Config config = new Config();
        JSONObject jsonObject = new JSONObject(response);
        config.setD(jsonObject.optInt("d"));
        JSONObject appObj = jsonObject.optJSONObject("app");
        if (appObj != null) {
            App app = new App();
            app.setId(appObj.optInt("id"));
            app.setAppId(appObj.optString("appId"));
            app.setRsc(appObj.optInt("rsc"));
            config.setApp(app);
        }
        JSONObject userObj = jsonObject.optJSONObject("user");
        if (userObj != null) {
            User user = new User();
            String uuid = userObj.optString("uuid");
            user.setUuid(uuid);
            user.setCountry(userObj.optString("country"));
            user.setAbt(userObj.optInt("abt"));
            config.setUser(user);
            // Side effect: the uuid is cached whenever a user section is present, even if its uuid
            // key is absent.
            DataCache.getInstance().set("uuid", uuid);
        }
        JSONObject apiObj = jsonObject.optJSONObject("api");
        if (apiObj != null) {
            Api api = new Api();
            api.setLog(apiObj.optString("log"));
            api.setPt(apiObj.optString("pt"));
            config.setApi(api);
        }
        config.setPos(formatPosition(jsonObject.optJSONArray("pos")));
        config.setEcs(formatEndCard(jsonObject.optJSONArray("ecs")));
        config.setEcData(jsonObject.optJSONObject("ecData"));
        config.setRetries(formatRetries(jsonObject.optJSONArray("retries")));
        config.setLazyPos(formatLazyPos(jsonObject.optJSONArray("lazyPos")));

        JSONObject imObj = jsonObject.optJSONObject("im");
        if (imObj != null) {
            IMConfig im = new IMConfig();
            im.setAppID(imObj.optString("appid"));
            // Unlike appid, appkey and url are read with getString, so a missing key throws and
            // the whole parse fails instead of producing a partial IMConfig.
            im.setAppKey(imObj.getString("appkey"));
            im.setUrl(imObj.getString("url"));
            config.setIm(im);
        }
        return config;
    }

    /**
     * Returns null unless both arrays yield non-empty lists. A pos array whose entries are all
     * non-objects, such as [1, 2], gives an empty list and therefore null.
     */
    public static Config formatLazyConfig(String response) throws Exception {
        JSONObject jsonObject = new JSONObject(response);
        List<Pos> posList = formatLazyPosition(jsonObject.optJSONArray("pos"));
        if (posList == null || posList.isEmpty()) {
            return null;
        }
        List<EndCard> endCards = formatEndCard(jsonObject.optJSONArray("ecs"));
        if (endCards == null || endCards.isEmpty()) {
            return null;
        }
        Config config = new Config();
        config.setPos(posList);
        config.setEcs(endCards);
        return config;
    }

    /**
     * Returns null for an absent or empty array. Entries that are not objects are skipped, so [1,
     * {"id":5}] yields one Pos with id 5, and [1, 2] yields an empty list rather than null.
     */
    private static List<Pos> formatPosition(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        int length = jsonArray.length();
        List<Pos> poses = new ArrayList<>(length);
        Pos pos;
        JSONObject object;
        for (int i = 0; i < length; i++) {
            object = jsonArray.optJSONObject(i);
            if (object == null) {
                continue;
            }
            pos = new Pos();
            pos.setId(object.optInt("id"));
            pos.setType(object.optInt("type"));
            pos.setCrid(object.optInt("crid"));
            pos.setEcid(object.optInt("ecid"));
            pos.setUrl(object.optString("url"));
            pos.setEcps(object.optJSONObject("ecps"));
            poses.add(pos);
        }
        return poses;
    }

    /**
     * Non-object entries are skipped. urls is set only when the array is non-empty, so a card
     * without urls keeps its default. Each url entry goes through optString, so a number becomes
     * its text form.
     */
    private static List<EndCard> formatEndCard(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        int length = jsonArray.length();
        List<EndCard> endCards = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object == null) {
                continue;
            }
            EndCard endCard = new EndCard();
            endCard.setId(object.optInt("id"));
            endCard.setVer(object.optInt("ver"));
            JSONArray array = object.optJSONArray("urls");
            if (array != null && array.length() != 0) {
                int arrL = array.length();
                List<String> urls = new ArrayList<>(arrL);
                for (int k = 0; k < arrL; k++) {
                    urls.add(array.optString(k));
                }
                endCard.setUrls(urls);
            }
            endCards.add(endCard);
        }
        return endCards;
    }

    /**
     * Each entry goes through optInt, so values that cannot be coerced become 0: [1, "x", "3"]
     * gives [1, 0, 3]. Order is kept as received.
     */
    private static List<Integer> formatRetries(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            list.add(jsonArray.optInt(i));
        }
        return list;
    }

    /**
     * Uses the same coercion as formatRetries: ["7", null] gives [7, 0].
     */
    private static List<Integer> formatLazyPos(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            list.add(jsonArray.optInt(i));
        }
        return list;
    }

    /**
     * Differs from formatPosition in that it also reads key, and it takes the creative fields from
     * the nested crs array instead of the entry itself. A Pos whose crs is missing or holds no
     * objects is still added, carrying only key, id and type.
     */
    private static List<Pos> formatLazyPosition(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        int length = jsonArray.length();
        List<Pos> poses = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Pos pos = new Pos();
            pos.setKey(object.optString("key"));
            pos.setId(object.optInt("id"));
            pos.setType(object.optInt("type"));
            JSONArray array = object.optJSONArray("crs");
            // the first non-null creative supplies the creative fields
            for (int j = 0, cL = array != null ? array.length() : 0; j < cL; j++) {
                JSONObject cObj = array.optJSONObject(j);
                if (cObj == null) {
                    continue;
                }
                pos.setCrid(cObj.optInt("crid"));
                pos.setEcid(cObj.optInt("ecid"));
                pos.setUrl(cObj.optString("url"));
                pos.setEcps(cObj.optJSONObject("ecps"));
                pos.setEcType(cObj.optInt("ectype"));
                pos.setMpid(cObj.optInt("mpid"));
                pos.setCpid(cObj.optInt("cpid"));
                pos.setCrps(cObj.optJSONObject("crps"));
                pos.setEcurl(cObj.optString("ecurl"));
                // Stopping here means any later creatives in crs are ignored.
                break;
            }
            poses.add(pos);
        }
        return poses;
    }

}
