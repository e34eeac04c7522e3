package com.mibera.sdk.params;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values the SDK keeps in memory: "AppKey" and "AdvertisingId" (given by the app), "afid".
 */
public class DataCache {
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static class Holder {
        public static final DataCache INSTANCE = new DataCache();
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public Object getRaw(String key) {
        return values.get(key);
    }
}
