/*
 * Describes one partner: its id, a map from placement names to the partner's own placement names,
 * an attribute map that starts empty, a mutable version string, and a display name derived from
 * the id at construction.
 */
package com.chartboost.heliumsdk.impl;

import java.util.HashMap;

/**
 * This class contains information about a partner, such as its id, display name and placement mappings.
 */
public class PartnerInfo {
    public String partnerVersion;
    public final String partnerId;
    public final String displayName;
    public final HashMap<String, String> placementMappings;
    public final HashMap<String, String> attributes;
    public PartnerInfo(
            String partnerId,
            HashMap<String, String> placementMappings
    ) {
        this.partnerId = partnerId;
        this.placementMappings = placementMappings;
        this.attributes = new HashMap<>();
        this.displayName = mapDisplayName(partnerId);
    }

    /**
     * Maps a lowercase partner id to its display name. Any id not listed, including one with
     * different casing, yields an empty string.
     */
    public final String mapDisplayName(String partnerId) {
        switch(partnerId) {
            case "adcolony": return "AdColony";
            case "admob": return "AdMob";
            case "applovin": return "AppLovin";
            case "chartboost": return "Chartboost";
            case "facebook": return "Facebook";
            case "ironsource": return "IronSource";
            case "tapjoy": return "Tapjoy";
            case "unity": return "UnityAds";
            case "vungle": return "Vungle";
            default: return "";
        }
    }
}
