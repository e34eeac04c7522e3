/*
 * Keeps the application context that init stores and reads device facts through it.
 * getConnectionType maps the active network to a small code using that stored context, while
 * getCarrier takes its context as an argument. compress is independent of the context and
 * zlib-compresses a byte array.
 */
package com.mibera.sdk.params;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class DeviceUtil {
    private static volatile Context sContext;

    /** The app calls this once (e.g. in Application.onCreate) before building params. */
    public static void init(Context context) {
        // Keeping the application context, not the passed one, keeps this static field from
        // holding an Activity after it has finished.
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /** zlib (Deflater) compression. */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        // The input length is only a starting capacity, and the stream grows if the output is
        // larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        byte[] buffer = new byte[1024];
        // Each deflate call fills at most 1024 bytes, so the loop repeats until the compressor
        // reports that all input is written.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        // end releases the Deflater's native memory, which is otherwise held until it is
        // collected.
        deflater.end();
        return out.toByteArray();
    }

    /** 0 = none, 1 = ethernet, 2 = wifi, 3 = cellular. */
    public static int getConnectionType() {
        // Before init runs, this reports 0, the same code as having no connection.
        if (sContext == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            default:
                // Every other connected type, not only mobile data, is reported as 3.
                return 3;
        }
    }

    public static String getCarrier(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }
}
