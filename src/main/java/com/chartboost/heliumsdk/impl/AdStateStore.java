/*
 * Keeps each ad identifier's AdState in a ConcurrentHashMap, so lookups, updates and removals can
 * come from several threads.
 */
package com.chartboost.heliumsdk.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the state of each placement being loaded or shown. */
public class AdStateStore {

    public final Map<AdIdentifier, AdState> states = new ConcurrentHashMap<>();

    public AdState getState(AdIdentifier identifier) {
        return states.get(identifier);
    }

    public void setState(AdIdentifier identifier, int state) {
        // Needs a stored state for the identifier; with none, get returns null and this throws
        // NullPointerException.
        states.get(identifier).state = state;
    }

    public void remove(AdIdentifier identifier) {
        states.remove(identifier);
    }
}
