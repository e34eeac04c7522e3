/*
 * Global device and session values shared across the SDK, plus helpers that read the connection
 * type, screen size and WebView user agent through the SDK context; the cache fields here are only
 * declared, not filled.
 */
package com.chartboost.heliumsdk.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.chartboost.heliumsdk.HeliumSdk;

public class DeviceInfo{
    public static String deviceId;
    public static String appId;
    public static String sessionId;
    public static String appSecret;
    public static long sessionStartTime;
    public static String advertisingId;
    public static Integer connectionTypeCache;

    public static Integer screenWidthCache;
    public static Integer screenHeightCache;
   /**
    * A one-element final array lets the anonymous runnable below write the user agent; it starts
    * as the empty string.
    */
   public final static String[] userAgent = {""};

    /**
     * Returns 2 for connected Wi-Fi. Otherwise it maps the telephony network type to 4, 5 or 6 for
     * the listed groups, and to 3 for anything else, including an unknown type or no telephony
     * service.
     */
    public static Integer getConnectionType() {

        ConnectivityManager connMgr = (ConnectivityManager)
                HeliumSdk.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {

            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

            // Wi-Fi counts only when an active network exists, is connected and has the Wi-Fi
            // type; otherwise the telephony check runs.
            if ((activeInfo != null) && (activeInfo.isConnected()) && (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                return 2;
            }
        }

        TelephonyManager telManager = (TelephonyManager) HeliumSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Stays unknown when there is no telephony service, which leads to the final return of 3.
        int nType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        if (telManager != null) {

            nType = telManager.getNetworkType();
        }

        if ((nType == TelephonyManager.NETWORK_TYPE_1xRTT) ||
                (nType == TelephonyManager.NETWORK_TYPE_GPRS) ||
                (nType == TelephonyManager.NETWORK_TYPE_EDGE) ||
                (nType == TelephonyManager.NETWORK_TYPE_CDMA) ||
                (nType == TelephonyManager.NETWORK_TYPE_IDEN)) {
            return 4;
        } else if ((nType == TelephonyManager.NETWORK_TYPE_EVDO_0) ||
                (nType == TelephonyManager.NETWORK_TYPE_EVDO_A) ||
                (nType == TelephonyManager.NETWORK_TYPE_EVDO_B) ||
                (nType == TelephonyManager.NETWORK_TYPE_EHRPD) ||
                (nType == TelephonyManager.NETWORK_TYPE_HSDPA) ||
                (nType == TelephonyManager.NETWORK_TYPE_HSPA) ||
                (nType == TelephonyManager.NETWORK_TYPE_HSPAP) ||
                (nType == TelephonyManager.NETWORK_TYPE_HSUPA) ||
                (nType == TelephonyManager.NETWORK_TYPE_UMTS)) {
            return 5;
        } else if (nType == TelephonyManager.NETWORK_TYPE_LTE) {
            return 6;
        } else {

            return 3;
        }

    }

    /**
     * Both screen helpers read the current display metrics on each call, in pixels.
     */
    public static Integer getScreenHeight(){
        return HeliumSdk.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static Integer getScreenWidth(){
        return HeliumSdk.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Fills userAgent[0] and then calls notify on this runnable's monitor, so a thread waiting on
     * userAgentFetcher wakes once a value, possibly empty, is set.
     */
    public final static Runnable userAgentFetcher = new Runnable() {
        @Override public void run() {
            synchronized (this) {
                try {
                    Class.forName("com.google.android.webview");
                } catch (Exception e) {
                    // If the class lookup fails, the user agent is set to empty and the waiter is
                    // still notified, so it does not stay blocked.
                    userAgent[0] = "";
                    this.notify();
                    return;
                }

                userAgent[0] = (new WebView(HeliumSdk.getContext().getApplicationContext())).getSettings().getUserAgentString();
                this.notify();
            }
        }
    };

}
