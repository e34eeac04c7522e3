/*
 * Holds one UserProfile, reached through Holder.INSTANCE; volatile makes a profile set on one
 * thread visible to reads on others.
 */
package com.mibera.sdk.params;

public class SdkManager {
    private volatile UserProfile userProfile;

    public static class Holder {
        public static final SdkManager INSTANCE = new SdkManager();
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }
}
