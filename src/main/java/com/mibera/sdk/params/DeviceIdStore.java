package com.mibera.sdk.params;

/**
 * Device id used when there is no advertising id (dtype 4); set by the app.
 */
public class DeviceIdStore {
    public static volatile String alternateId;
}
