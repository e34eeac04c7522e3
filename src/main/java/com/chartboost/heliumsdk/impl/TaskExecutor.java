/*
 * Sends a HeliumRequest over HttpURLConnection from a TaskRunnable. send fills the body first, and
 * the body is written as UTF-8 JSON when present. A 2xx response is read in full and parsed as a
 * JSON object. The listener is called on the runnable's thread: onFailure for a non-2xx status, an
 * I/O error or unparsable JSON, otherwise onSuccess.
 */
package com.chartboost.heliumsdk.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs the SDK's HTTP requests on its executor. */
public class TaskExecutor {

    public final Executor executor;

    public TaskExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Sends a request and tells its listener the result on the executor's thread.
     */
    public class TaskRunnable implements Runnable {

        public final HeliumRequest request;

        public TaskRunnable(HeliumRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // This must come before the body is read below, because the subclasses put their
            // parameters into body only in send.
            request.send();
            HttpURLConnection connection = null;
            JSONObject response;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setRequestMethod(request.method);
                if (request.body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(request.body.toString().getBytes("UTF-8"));
                    out.close();
                }
                int code = connection.getResponseCode();
                // Only 200 to 299 count as success; e.g. a 404 goes to onFailure with code 404.
                if (code < 200 || code > 299) {
                    request.listener.onFailure(request, new RequestError("HTTP status " + code + " for " + request.url, code));
                    return;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                in.close();
                response = new JSONObject(bytes.toString("UTF-8"));
            } catch (IOException | JSONException e) {
                // I/O and parse errors report code -1, which keeps them apart from HTTP statuses.
                request.listener.onFailure(request, new RequestError(e.toString(), -1));
                return;
            } finally {
                if (connection != null) {
                    // This runs on every path, including the early returns after onFailure.
                    connection.disconnect();
                }
            }
            // onSuccess is called outside the try, after the disconnect, so an exception thrown by
            // the listener is not turned into onFailure.
            request.listener.onSuccess(request, response);
        }
    }
}
