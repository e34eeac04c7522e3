package com.chartboost.heliumsdk.impl;

/** Wrapper for placement naming. */
public class AdIdentifier {

    /** The placement name of this ad. */
    public final String placementName;

    /** The type of this placement: 0 for interstitial, 1 for rewarded. */
    public final int type;

    /**
     * Creates the object with ad type and name.
     * @param type The type of ad
     * @param placementName Placement name
     */
    public AdIdentifier(int type, String placementName) {
        this.placementName = placementName;
        this.type = type;
    }

    /**
     * Two identifiers are equal only when both type and placement name match. The other object's
     * placementName is dereferenced, so it must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (AdIdentifier.class != obj.getClass())
            return false;
        AdIdentifier other = (AdIdentifier) obj;

        if(other.type != type || !other.placementName.equals(placementName)){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // This agrees with equals: type 1 with name "a" hashes the string "1:a".
        return (type + ":" + placementName).hashCode();
    }

    @Override
    public String toString(){
        // Any type other than 0 or 1 renders as an empty string.
        switch (type) {
            case 0: return placementName + " (Interstitial)";
            case 1: return placementName + " (Rewarded)";
        }

        return "";
    }
}
