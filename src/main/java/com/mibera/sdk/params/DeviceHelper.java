/*
 * Gathers device and install facts for the SDK's parameters, mostly through the context held by
 * DeviceUtil. The user id and first launch time are created on the first call and saved in the
 * private "mibera_sdk" preferences. The session id is a random UUID made once per process. Most
 * getters return an empty value ("", 0 or null) instead of failing when their context is null.
 */
package com.mibera.sdk.params;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DeviceHelper {
    private static final String PREFS = "mibera_sdk";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/bin/su", "/data/local/xbin/su", "/data/local/su"};
    /**
     * Created once when the class is initialized, so every call in one process returns the same id
     * and a new process gets a new one.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    public static String getSessionId() {
        return SESSION_ID;
    }

    /** Generated on first use, kept for the install; "" without a context. */
    public static synchronized String getUserId() {
        if (DeviceUtil.getContext() == null) {
            return "";
        }
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("uid", null);
        // The read and the write run under the class lock, so two concurrent first calls cannot
        // each create and return a different id; apply() saves in the background, but the new id
        // is returned at once.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /** Time of the first launch that asked for it, kept for the install; 0 without a context. */
    public static synchronized long getFirstLaunchTime() {
        if (DeviceUtil.getContext() == null) {
            return 0;
        }
        SharedPreferences prefs = prefs();
        long flt = prefs.getLong("flt", 0);
        // 0 marks "unset", so the first call stores the current wall clock time in milliseconds
        // and later calls return that stored value.
        if (flt == 0) {
            flt = System.currentTimeMillis();
            prefs.edit().putLong("flt", flt).apply();
        }
        return flt;
    }

    public static long getFirstInstallTime() {
        Context context = DeviceUtil.getContext();
        if (context == null) {
            return 0;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isRooted() {
        // Root is judged only by whether an su file exists at one of the fixed paths; nothing is
        // run.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Available memory in bytes. */
    public static long getFreeMemory() {
        if (DeviceUtil.getContext() == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) DeviceUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    /** "battery" = level in percent, "charging" = 1/0; null without a context or if the system has no battery status. */
    public static Map<String, Integer> getBatteryInfo(Context context) {
        if (context == null) {
            return null;
        }
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing to later ones.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return null;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        Map<String, Integer> info = new HashMap<String, Integer>();
        // Integer division scales the level to a percent: level 45 with scale 50 gives 90, and a
        // missing scale defaults to 100, so the level passes through unchanged.
        info.put("battery", level * 100 / scale);
        // A full status also reports 1, the same as charging.
        info.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0);
        return info;
    }

    private static SharedPreferences prefs() {
        return DeviceUtil.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
