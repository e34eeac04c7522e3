/*
 * Holds the user part of the config; the fields have setters only, so nothing here reads them
 * back.
 */
package com.talrinix.sdk.utils.model;

public class User {
    private String uuid;
    private String country;
    private int abt;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setAbt(int abt) {
        this.abt = abt;
    }
}
