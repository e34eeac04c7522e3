/*
 * Base for the SDK's HTTP requests. It holds the method, URL, response listener and a JSON body,
 * which exists only for POST. Subclasses fill the body through putParam and carry out the call in
 * send. getAdvertisingId reads the advertising id once through Play services and caches it in
 * DeviceInfo for later requests.
 */
package com.chartboost.heliumsdk.impl;

import android.util.Log;

import com.chartboost.heliumsdk.HeliumSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helium Request
 *
 * Base class for all HTTP requests
 */

public abstract class HeliumRequest {

    /**
     * Receives the result of a request; both methods get the request itself, so one listener can
     * tell requests apart.
     */
    public interface ResponseListener {
        void onSuccess(HeliumRequest request, JSONObject response);

        void onFailure(HeliumRequest request, RequestError error);
    }

    public final String method;
    public final String url;

    /**
     * Null unless the method is exactly "POST".
     */
    public JSONObject body;

    public final ResponseListener listener;

    public HeliumRequest(ResponseListener listener, String url, String method){

        this.listener = listener;
        this.url = url;
        this.method = method;

        if(method.equals("POST")){
            body = new JSONObject();
        }

    }

    /**
     * Helper to put params into body of request
     *
     * @param body The JSONObject to insert param
     * @param key The key of param
     * @param value The value of param
     */
    public void putParam(JSONObject body, String key, Object value){

        // Params for other methods are dropped silently, which matches the body being null for
        // them.
        if(!method.equals("POST")){
            return;
        }

        try {
            body.put(key, value);
        } catch (JSONException e) {
            // On a JSON error the pair is only logged and the request goes on without it.
            Log.e("HeliumRequest", "JSON heliumError. Cannot put "+key+"/"+value.toString()+" value pair in request body");
        }

    }


    /**
     * If the advertising ID was not retrieved previously, retrieve it with AdvertisingIdClient.
     */
    public Object getAdvertisingId() {

        Object deviceIdentifier = null;

        // The Play services lookup blocks, and Play services does not allow it on the main thread;
        // once it succeeds, later calls skip it.
        if(DeviceInfo.advertisingId == null) {

            try {
                final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HeliumSdk.getContext().getApplicationContext());

                if(adInfo != null) {

                    DeviceInfo.advertisingId = adInfo.getId();
                }

            } catch (IOException | GooglePlayServicesRepairableException
                    | GooglePlayServicesNotAvailableException e){

                HeliumLog.logError("Exception raised while retrieving adInfo: "+ e.getMessage());
            }
        }

        // Returns null while no id has been read, for example when Play services is missing or the
        // lookup failed.
        if(DeviceInfo.advertisingId != null)
            deviceIdentifier = DeviceInfo.advertisingId;

        return deviceIdentifier;

    }

    public abstract void send();
}
