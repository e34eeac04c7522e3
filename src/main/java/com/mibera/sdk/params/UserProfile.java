package com.mibera.sdk.params;

/**
 * What the app tells the SDK about its user; null fields are not sent.
 */
public class UserProfile {
    public String gender;           // "male" / "female" / other
    public Integer age;
    public Boolean gdprConsent;
    public Boolean ageRestricted;   // coppa
    public Boolean usPrivacy;       // ccpa
}
