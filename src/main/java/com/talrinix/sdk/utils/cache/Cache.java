/*
 * download fetches a URL once and serves later calls from the two files that getCacheFile names,
 * returning the stored content type. deleteCacheFile removes one of those files, and existFile
 * tests any path. Both files must exist for a hit.
 */
package com.talrinix.sdk.utils.cache;

import android.content.Context;

import com.talrinix.sdk.utils.DeveloperLog;
import com.talrinix.sdk.utils.IOUtil;
import com.talrinix.sdk.utils.request.network.AdRequest;
import com.talrinix.sdk.utils.request.network.Response;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Downloaded files kept by URL under cacheDir/talrinix: the body in "&lt;md5 of url&gt;", its content type in
 * "&lt;md5 of url&gt;-header".
 */
public class Cache {

    public static boolean existFile(String absPath) {
        return new File(absPath).exists();
    }

    public static boolean deleteCacheFile(Context context, String url, String suffix) {
        return IOUtil.deleteDirWihtFile(getCacheFile(context, url, suffix));
    }

    public static File getCacheFile(Context context, String url, String suffix) {
        String name;
        try {
            // MD5 gives a 32-hex-digit name for any URL; %032x keeps leading zeros that
            // BigInteger's own toString would drop. If MD5 is unavailable, the URL's hashCode is
            // used instead, which can be negative and can collide.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            name = String.valueOf(url.hashCode());
        }
        // A null suffix names the body file, and "-header" names the content-type file beside it.
        return new File(context.getCacheDir(), "talrinix" + File.separator + name + (suffix == null ? "" : suffix));
    }

    /**
     * Downloads the url into the cache unless it is there already.
     *
     * @return the content type (without parameters), null when the download failed
     */
    public static String download(Context context, String url) {
        File file = getCacheFile(context, url, null);
        File header = getCacheFile(context, url, "-header");
        try {
            // Refetches when either file is missing, including a body left without its header.
            if (!file.exists() || !header.exists()) {
                Response response = AdRequest.get()
                        .url(url)
                        .connectTimeout(30 * 1000)
                        .readTimeout(60 * 1000)
                        .instanceFollowRedirects(true)
                        .execute();
                if (response.code() != 200) {
                    DeveloperLog.LogE("Cache", String.format("download %s failed, code %d", url, response.code()));
                    return null;
                }
                // String.valueOf turns a null content type into "null". Parameters are cut off, so
                // "text/html; charset=utf-8" becomes "text/html".
                String contentType = String.valueOf(response.contentType()).split(";")[0].trim();
                // Creates the talrinix folder under cacheDir on first use.
                file.getParentFile().mkdirs();
                // The body is written before the header, so a failed body write leaves no header
                // and the next call downloads again.
                Files.write(file.toPath(), response.body().byteArray());
                Files.write(header.toPath(), contentType.getBytes(StandardCharsets.UTF_8));
            }
            // Both fresh downloads and hits return the content type read from the header file.
            return new String(Files.readAllBytes(header.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DeveloperLog.LogE("Cache", String.format("download %s failed, %s", url, e));
            return null;
        }
    }
}
