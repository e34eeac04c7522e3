/*
 * Builds one HTTP call through chained setters, then execute() opens the connection, applies the
 * method, timeouts, redirect flag and headers, writes any body, and reads the whole reply into a
 * Response. performRequest() wraps execute() and turns its outcome into exactly one callback call:
 * failure with the exception text, or success with the Response. Headers, ByteRequestBody and
 * Response are the plain holders passed in and out.
 */
package com.talrinix.sdk.utils.request.network;

import android.content.Context;

import com.talrinix.sdk.utils.request.network.certificate.SSLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * An HTTP request built fluently and performed on the calling thread (https through SSLFactory).
 */
public class AdRequest {
    private final String mMethod;
    private String mUrl;
    private Headers mHeaders;
    private ByteRequestBody mBody;
    private int mConnectTimeout;
    private int mReadTimeout;
    private boolean mFollowRedirects;
    private Request.OnRequestCallback mCallback;

    private AdRequest(String method) {
        mMethod = method;
    }

    public static AdRequest post() {
        return new AdRequest("POST");
    }

    public static AdRequest get() {
        return new AdRequest("GET");
    }

    public AdRequest url(String url) {
        mUrl = url;
        return this;
    }

    public AdRequest headers(Headers headers) {
        mHeaders = headers;
        return this;
    }

    public AdRequest body(ByteRequestBody body) {
        mBody = body;
        return this;
    }

    /**
     * Zero, the value when never set, means the connection waits without limit.
     */
    public AdRequest connectTimeout(int millis) {
        mConnectTimeout = millis;
        return this;
    }

    public AdRequest readTimeout(int millis) {
        mReadTimeout = millis;
        return this;
    }

    /**
     * Off unless set, so a 3xx reply comes back as the Response instead of being followed.
     */
    public AdRequest instanceFollowRedirects(boolean follow) {
        mFollowRedirects = follow;
        return this;
    }

    public AdRequest callback(Request.OnRequestCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * Performs the request and hands the response (or why there is none) to the callback.
     */
    public void performRequest(Context context) {
        Response response;
        try {
            response = execute();
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onRequestFailed(e.toString());
            }
            return;
        }
        if (mCallback != null) {
            mCallback.onRequestSuccess(response);
        }
    }

    public Response execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new SSLFactory());
            }
            connection.setRequestMethod(mMethod);
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            connection.setInstanceFollowRedirects(mFollowRedirects);
            if (mHeaders != null) {
                for (Map.Entry<String, String> entry : mHeaders.toMap().entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // doOutput must be set before getOutputStream, and closing the stream finishes the
            // body before the response code is read.
            if (mBody != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody.byteArray());
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream; e.g. 404 reads
            // getErrorStream, 204 reads getInputStream. The error stream can be null, which leaves
            // data as an empty array.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = new byte[0];
            if (in != null) {
                try (InputStream stream = in) {
                    data = stream.readAllBytes();
                }
            }
            return new Response(code, connection.getContentType(), data);
        } finally {
            connection.disconnect();
        }
    }
}
