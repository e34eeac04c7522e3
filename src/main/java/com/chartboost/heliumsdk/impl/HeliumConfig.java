/*
 * Parses a remote config JSON string into static settings that the rest of the SDK shares:
 * timeouts, logging level, bid sorting and load notification flags, country, test id, and a list
 * of partners with their placement mappings. parseConfig first reads each value into a local and
 * copies them all to the statics in a finally block, so the statics change together even when
 * parsing fails partway. The partner list comes from an encrypted field that is decrypted with
 * part of the app signature. Failures are recorded in configError instead of being thrown.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** A holder for Remote Config variables. */
public class HeliumConfig {
    /**
     * These initial values match the fallbacks parseConfig uses for missing keys.
     */
    public static int cacheTimeout = 20;
    public static int startTimeout = 20;
    public static int nonProgBatchTimeout = 20;

    public static String country = "UNKNOWN";
    public static String companyId;
    public static String internalTestId;
    public static int loggingLevel;

    public static Boolean shouldSortBids = true;

    public static Boolean shouldNotifyLoads = true;

    /**
     * Holds the reason for the latest failed parse; parseConfig assigns it only on failure.
     */
    public static Error configError = null;

    public static ArrayList<PartnerInfo> partners;

    public static void parseConfig(String rawConfig){
        // The list is replaced before parsing starts. A failed parse leaves it empty, or holding
        // only the partners read before the failure.
        partners = new ArrayList<>();
        // Values are applied at the end, so anything not parsed falls back to its default
        int cacheTimeoutValue = 20;
        int startTimeoutValue = 20;
        int nonProgBatchTimeoutValue = 20;
        int loggingLevelValue = 0;
        Boolean shouldSortBidsValue = true;
        Boolean shouldNotifyLoadsValue = true;
        String countryValue = "UNKNOWN";
        String internalTestIdValue = null;
        // Worked case: start_timeout is 30 but partners_hash is missing. getString throws, the
        // catch sets configError, and finally still applies start_timeout 30 along with every
        // other value read before the throw.
        try{
            JSONObject config = new JSONObject(rawConfig);

            cacheTimeoutValue = config.optInt("cache_timeout", 20);
            startTimeoutValue = config.optInt("start_timeout", 20);
            nonProgBatchTimeoutValue = config.optInt("non_prog_batch_timeout", 20);
            loggingLevelValue = config.optInt("logging_level", 0);

            shouldSortBidsValue = config.optBoolean("should_sort_bids" , true);
            shouldNotifyLoadsValue = config.optBoolean("should_notify_loads", true);

            countryValue = config.optString("country", "UNKNOWN");
            // optString with a null fallback leaves the test id null when the key is absent.
            internalTestIdValue = config.optString("internal_test_id", null);

            if (HeliumSdk.getAppSignature() != null) {
                String partnersHash = config.getString("partners_hash");
                String iv = config.getString("iv");
                // The key is the first 32 characters of the app signature. A shorter signature
                // makes substring throw, which lands in the catch.
                String decryptedHash = AdDecryptor.decrypt(HeliumSdk.getAppSignature().substring(0, 32), partnersHash, iv);
                JSONObject decryptedPartners = new JSONObject(decryptedHash);

                // The decrypted object maps each partner id to an object whose keys are placement
                // names and whose values are that partner's own placement names.
                JSONArray partnersArray = decryptedPartners.names();
                // names() returns null for an object with no keys, which is why the null check is
                // needed.
                if (partnersArray != null) {
                    for (int index = 0; index < partnersArray.length(); index++) {
                        String partnerId = partnersArray.getString(index);
                        JSONObject partnerInfo = decryptedPartners.getJSONObject(partnerId);

                        JSONArray partnerPlacements = partnerInfo.names();

                        HashMap<String, String> placements = new HashMap<>();
                        if (partnerPlacements != null) {
                            for (int placementIndex = 0; placementIndex < partnerPlacements.length(); placementIndex++) {
                                String placementName = partnerPlacements.getString(placementIndex);
                                String partnerPlacementName = partnerInfo.getString(placementName);

                                placements.put(placementName, partnerPlacementName);
                            }
                        }

                        PartnerInfo proxyPartner = new PartnerInfo(partnerId, placements);
                        partners.add(proxyPartner);
                    }
                }
            } else {
                configError = new Error("App Signature missing");
            }

        } catch (Exception e) {
            // Any exception lands here and is reported the same way, whether it comes from JSON
            // parsing, decryption or substring.
            configError = new Error("Invalid Config Response");
        } finally {
            cacheTimeout = cacheTimeoutValue;
            startTimeout = startTimeoutValue;
            nonProgBatchTimeout = nonProgBatchTimeoutValue;
            loggingLevel = loggingLevelValue;
            shouldSortBids = shouldSortBidsValue;
            shouldNotifyLoads = shouldNotifyLoadsValue;
            country = countryValue;
            internalTestId = internalTestIdValue;
        }
    }
}
