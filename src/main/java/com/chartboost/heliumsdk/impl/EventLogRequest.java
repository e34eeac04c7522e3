/*
 * Builds a POST log event for the fixed logging endpoint. The constructor stores the auction,
 * source, action, partner, version and error values, and send() writes them into the inherited
 * body as JSON. Top-level keys carry the app id, auction id and a timestamp; a nested log object
 * carries the logging level, SDK version and whichever optional fields are non-null.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAdError;

import org.json.JSONObject;

/**
 * Allows sending Helium logs to the Helium backend.
 */
public class EventLogRequest extends HeliumRequest {

    /**
     * URL the logs are sent to
     */
    public static final String LOG_URL = String.format("%s://%s/%s/%s", "https", "events.example", "v2", "event/logs");

    public final String auctionId;
    public final String source;
    public final String action;
    public final String partner;
    public final String partnerVersion;
    public final HeliumAdError error;

    public EventLogRequest(
            final ResponseListener listener,
            final String auctionId,
            final String source,
            final String action,
            final String partner,
            final String partnerVersion,
            final HeliumAdError error) {
        super(listener, LOG_URL, "POST");

        this.auctionId = auctionId;
        this.source = source;
        this.action = action;
        this.partner = partner;
        this.partnerVersion = partnerVersion;
        this.error = error;
    }

    /**
     * Fills the request's body with the log parameters
     */
    @Override
    public void send() {
        // A null app id or auction id becomes an empty string, so these keys are always present.
        putParam(body, "app_id", HeliumSdk.getAppId() == null ? "" : HeliumSdk.getAppId());
        putParam(body, "auction_id", auctionId == null ? "" : auctionId);
        // Unix time in whole seconds: a clock reading of 5,999 ms becomes 5.
        putParam(body, "timestamp", System.currentTimeMillis() / 1000);

        JSONObject log = new JSONObject();

        // Reads the level last applied by HeliumConfig.parseConfig, which is 0 before any config
        // has been parsed.
        putParam(log, "logging_level", HeliumConfig.loggingLevel);
        putParam(log, "helium_version", HeliumSdk.getVersion() == null ? "" : HeliumSdk.getVersion());
        // Null optional fields are left out of the log object instead of being written as empty
        // values.
        if (source != null) {
            putParam(log, "source", source);
        }

        if (action != null) {
            putParam(log, "action", action);
        }

        if (partner != null) {
            putParam(log, "partner", partner);
        }

        if (partnerVersion != null) {
            putParam(log, "partner_version", partnerVersion);
        }

        // Only a non-null error adds a code and message, so successful logs carry neither key.
        if (error != null) {
            putParam(log, "error_code", error.code);
            putParam(log, "error_message", error.message);
        }

        putParam(body, "log", log);
    }
}
