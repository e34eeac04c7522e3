/*
 * Builds request data for the SDK: a URL-encoded query string of fixed SDK parameters plus the
 * cached app key, and a JSON object of device, locale, battery, screen and user-profile fields.
 * appendSdkParams and appendSdkParamsV6 fill a QueryBuilder's params list and serialize it with
 * toQueryString. buildEncryptedPayload either wraps a timestamp and two caller strings, or extends
 * buildDeviceInfo's JSON with three caller strings and a timestamp, then runs the UTF-8 JSON
 * through DeviceUtil.compress and AesUtil.encrypt. Values are read from DataCache, DeviceHelper,
 * DeviceUtil, DeviceIdStore and SdkManager.
 */
package com.mibera.sdk.params;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBuilder {
    /**
     * Ordered list of name/value pairs; toQueryString emits them in list order with duplicates
     * kept, and public access lets callers add to it directly.
     */
    public List<Param> params = new ArrayList<Param>();

    private static final Pattern UNESCAPED_PERCENT = Pattern.compile("(?i)%(?![\\da-f]{2})");


    public static class Param {
        public String name;
        public String value;

        public Param(String name, Object value) {
            this.name = name;
            // A null value is stored as the empty string, so toQueryString renders it as "name="
            // instead of passing null to URLEncoder.
            this.value = (value == null) ? "" : value.toString();
        }
    }

    /**
     * An empty or null url yields "" with no parameters; otherwise the result is url + "?" +
     * "v=3&plat=1&sdkv=6.8.0&k=" followed by the encoded AppKey, which is empty when the cache
     * holds none.
     */
    public static String appendSdkParams(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        QueryBuilder builder = new QueryBuilder();
        builder.params.add(new Param("v", 3));
        builder.params.add(new Param("plat", "1"));
        builder.params.add(new Param("sdkv", "6.8.0"));
        Object appKey = DataCache.Holder.INSTANCE.get("AppKey", String.class);
        builder.params.add(new Param("k", appKey));
        return url + "?" + builder.toQueryString();
    }

    /**
     * Same as appendSdkParams except that the v parameter is 6.
     */
    public static String appendSdkParamsV6(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        QueryBuilder builder = new QueryBuilder();
        builder.params.add(new Param("v", 6));
        builder.params.add(new Param("plat", "1"));
        builder.params.add(new Param("sdkv", "6.8.0"));
        Object appKey = DataCache.Holder.INSTANCE.get("AppKey", String.class);
        builder.params.add(new Param("k", appKey));
        return url + "?" + builder.toQueryString();
    }

    /**
     * Joins each pair as name=value with '&' between pairs, URL-encoding both parts in UTF-8, so a
     * value "a b&c" becomes "a+b%26c"; an empty list gives "".
     */
    public String toQueryString() {
        StringBuilder result = new StringBuilder();
        try {
            for (Param param : params) {
                String name = URLEncoder.encode(param.name, "UTF-8");
                String value = URLEncoder.encode(param.value, "UTF-8");
                if (result.length() > 0)
                    result.append('&');
                result.append(name);
                if (value != null) {
                    result.append('=');
                    result.append(value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this checked exception is
            // rethrown unchecked rather than declared.
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    /**
     * Type 2 needs at least two keys and type 3 at least three, else indexing keys throws
     * ArrayIndexOutOfBoundsException; any other type returns null without reading keys.
     */
    public static byte[] buildEncryptedPayload(int type, String ...keys) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject jsonObject;
        byte[] encryptData = null;
        switch (type) {
            case 2:
                Map<String, String> namePairs = new HashMap<String, String>();
                namePairs.put("t", Long.toString(System.currentTimeMillis()));
                namePairs.put("p", keys[0]);
                namePairs.put("content", keys[1]);
                // HashMap keeps no key order, so the field order in the JSON text is unspecified.
                jsonObject = new JSONObject(namePairs);
                // The JSON text becomes UTF-8 bytes, goes through DeviceUtil.compress, and that
                // output is encrypted, so a receiver must decrypt before undoing the compression.
                encryptData = AesUtil.encrypt(DeviceUtil.compress(jsonObject.toString().getBytes(Charset.forName("UTF-8"))));
                break;
            case 3:
                // Starts from the full device snapshot, then adds the three caller strings and
                // cts, a timestamp written as a decimal string unlike the numeric ts set by
                // buildDeviceInfo.
                jsonObject = buildDeviceInfo();
                jsonObject.put("cur", keys[0]);
                jsonObject.put("iap", keys[1]);
                jsonObject.put("iapt", keys[2]);
                jsonObject.put("cts", String.valueOf(System.currentTimeMillis()));
                LogUtil.d("iap params : " + jsonObject.toString());
                encryptData = AesUtil.encrypt(DeviceUtil.compress(jsonObject.toString().getBytes(Charset.forName("UTF-8"))));
                break;
        }
        return encryptData;
    }

    public static JSONObject buildDeviceInfo() throws JSONException {
        JSONObject params = new JSONObject();
        Map<String, String> lang = new HashMap<String, String>();
        lang.put("langname", Locale.getDefault().getDisplayLanguage());
        lang.put("lcountry", Locale.getDefault().getCountry());
        lang.put("lang", Locale.getDefault().getLanguage());
        Context context = DeviceUtil.getContext();
        params.put("ts", System.currentTimeMillis());
        // getOffset returns milliseconds at this instant, daylight saving included; dividing by
        // 60000 gives minutes, e.g. UTC+5:30 gives 19800000 / 60000 = 330, with integer division
        // truncating toward zero.
        params.put("zo", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        params.put("session", DeviceHelper.getSessionId());
        params.put("uid", DeviceHelper.getUserId());
        params.put("flt", DeviceHelper.getFirstLaunchTime());
        params.put("fit", DeviceHelper.getFirstInstallTime());
        String did = DataCache.Holder.INSTANCE.get("AdvertisingId", String.class);
        int dtype;
        // Picks the identifier by priority: cached AdvertisingId with dtype 2, else
        // DeviceIdStore.alternateId with dtype 4, else an empty string with dtype 0.
        if (!TextUtils.isEmpty(did)) {
            dtype = 2;
        } else if (!TextUtils.isEmpty(DeviceIdStore.alternateId)) {
            did = DeviceIdStore.alternateId;
            dtype = 4;
        } else {
            did = "";
            dtype = 0;
        }
        params.put("did", did);
        params.put("dtype", dtype);
        params.put("jb", DeviceHelper.isRooted() ? 1 : 0);
        params.put("lang", lang.get("lang"));
        params.put("langname", lang.get("langname"));
        params.put("lcountry", lang.get("lcountry"));


        // Without a Context, bundle falls back to "" and width and height to 0.
        params.put("bundle", context != null ? context.getPackageName() : "");
        params.put("make", Build.MANUFACTURER);
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("osv", Build.VERSION.RELEASE);
        params.put("appv", DeviceHelper.getAppVersion(context));
        params.put("contype", DeviceUtil.getConnectionType());
        params.put("carrier", DeviceUtil.getCarrier(context));
        params.put("fm", DeviceHelper.getFreeMemory());
        params.put("afid", DataCache.Holder.INSTANCE.getRaw("afid"));

        // add battery
        Map<String, Integer> batteryMap = DeviceHelper.getBatteryInfo(context);
        if (batteryMap != null && !batteryMap.isEmpty()) {
            // Each battery entry is copied as a top-level key, so a key equal to an earlier field
            // name replaces that field's value.
            for (Map.Entry<String, Integer> stringIntegerEntry : batteryMap.entrySet()) {
                if (stringIntegerEntry == null) {
                    continue;
                }
                params.put(stringIntegerEntry.getKey(), stringIntegerEntry.getValue());
            }
            // Ensures a battery field exists whether or not the map supplied one.
            if (!params.has("battery")) {
                params.put("battery", 0);
            }
        } else {
            params.put("battery", 0);
        }
        // width && height
        params.put("width", context != null ? context.getResources().getDisplayMetrics().widthPixels : 0);
        params.put("height", context != null ? context.getResources().getDisplayMetrics().heightPixels : 0);
        UserProfile userProfile = SdkManager.Holder.INSTANCE.getUserProfile();
        // User fields and regs are added only when a profile exists; regs is then present even if
        // it stays empty.
        if (userProfile != null) {
            String gender;
            if (!TextUtils.isEmpty((gender = userProfile.gender))) {
                int genderType;
                // Case-sensitive match: "male" gives 1, "female" gives 2, any other non-empty text
                // gives 0, and an empty or null gender leaves the field out.
                if ("male".equals(gender)) {
                    genderType = 1;
                } else if ("female".equals(gender)) {
                    genderType = 2;
                } else {
                    genderType = 0;
                }
                params.put("gender", genderType);
            }
            Integer age;
            if ((age = userProfile.age) != null) {
                params.put("age", age);
            }
            JSONObject regs = new JSONObject();
            Boolean gdpr;
            // Each flag is written only when it is set: gdprConsent true maps to 0 and false to 1,
            // while ageRestricted and usPrivacy map true to 1 and false to 0.
            if ((gdpr = userProfile.gdprConsent) != null) {
                regs.put("gdpr", gdpr ? 0 : 1);
            }
            Boolean coppa;
            if ((coppa = userProfile.ageRestricted) != null) {
                regs.put("coppa", coppa? 1 : 0);
            }
            Boolean usPrivacy;
            if ((usPrivacy = userProfile.usPrivacy) != null) {
                regs.put("ccpa", usPrivacy? 1 : 0);
            }
            params.put("regs", regs);
        }
        return params;
    }


}
