/*
 * Builds the auction POST for one placement. send fills the body with the app id, request id,
 * placement, ad type, impression depth, one entry per partner giving its id and version, and a
 * device object. If the user agent is still empty, the calling thread posts the fetcher to the
 * main looper and waits until the fetcher object is notified. If this ran on the main thread, the
 * wait would keep the posted fetcher from ever running, so send must run elsewhere.
 */
package com.chartboost.heliumsdk.impl;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks the Helium server to run the auction of a placement among the partners. */
public class AuctionRequest extends HeliumRequest {

    public final AdIdentifier identifier;
    public final String requestId;
    public final Integer impressionCount;
    public final ArrayList<BasePartnerProxy> partners;

    public AuctionRequest(AdIdentifier identifier, String requestId, Integer impressionCount, AuctionResultListener listener, ArrayList<BasePartnerProxy> partners, BidContext context) {
        super(listener, HeliumSdk.getHost() + "/v1/auctions/" + identifier.placementName, "POST");
        this.identifier = identifier;
        this.requestId = requestId;
        this.impressionCount = impressionCount;
        this.partners = partners;
    }

    @Override
    public void send() {
        putParam(body, "app_id", HeliumSdk.getAppId());
        putParam(body, "request_id", requestId);
        putParam(body, "placement", identifier.placementName);
        // Any type other than 0 is sent as rewarded, e.g. type 1 gives "rewarded".
        putParam(body, "ad_type", identifier.type == 0 ? "interstitial" : "rewarded");
        putParam(body, "impression_depth", impressionCount);

        JSONArray bidders = new JSONArray();
        for (BasePartnerProxy proxy : partners) {
            JSONObject bidder = new JSONObject();
            putParam(bidder, "partner_id", proxy.partnerInfo.partnerId);
            putParam(bidder, "partner_version", proxy.partnerInfo.partnerVersion);
            bidders.put(bidder);
        }
        putParam(body, "partners", bidders);

        // The user agent comes from a web view, which is made on the main thread
        if (DeviceInfo.userAgent[0].isEmpty()) {
            // The fetcher's monitor is held before posting so that wait may be called on it; wait
            // releases the monitor while blocked.
            synchronized (DeviceInfo.userAgentFetcher) {
                new Handler(Looper.getMainLooper()).post(DeviceInfo.userAgentFetcher);
                try {
                    DeviceInfo.userAgentFetcher.wait();
                } catch (InterruptedException e) {
                    // After an interrupt the body is still sent with whatever user agent is
                    // stored, which may still be empty.
                    HeliumLog.logError("Interrupted while fetching the user agent");
                }
            }
        }

        JSONObject device = new JSONObject();
        putParam(device, "connection_type", DeviceInfo.getConnectionType());
        putParam(device, "w", DeviceInfo.getScreenWidth());
        putParam(device, "h", DeviceInfo.getScreenHeight());
        putParam(device, "ua", DeviceInfo.userAgent[0]);
        putParam(device, "ifa", getAdvertisingId());
        putParam(body, "device", device);
    }
}
