/*
 * Singleton holding the "talrinix" preferences file and a synchronized in-memory map. init must
 * run before get or set, which dereference mPreferences. After loading, init marks the Observable
 * changed and notifies observers with no argument.
 */
package com.talrinix.sdk.utils.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The SDK's kept values: stored ones (SharedPreferences: "EndCard", "uuid") and in-memory ones ("Config", "AppId",
 * "AppLanguage"). Observers are told once the stored values are loaded.
 */
public class DataCache extends Observable {
    private SharedPreferences mPreferences;
    private final Map<String, Object> mMem = Collections.synchronizedMap(new HashMap<String, Object>());

    private DataCache() {
    }

    private static final class DataCacheHolder {
        private static final DataCache INSTANCE = new DataCache();
    }

    public static DataCache getInstance() {
        return DataCacheHolder.INSTANCE;
    }

    public void init(Context context) {
        mPreferences = context.getSharedPreferences("talrinix", Context.MODE_PRIVATE);
        setChanged();
        notifyObservers();
    }

    public <T> T get(String key, Class<T> clazz) {
        // Reads through getAll so any stored type can be fetched. A missing key gives null, and a
        // clazz that does not match the stored type throws ClassCastException.
        return clazz.cast(mPreferences.getAll().get(key));
    }

    public void set(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public <T> T getFromMem(String key, Class<T> clazz) {
        return clazz.cast(mMem.get(key));
    }

    /**
     * Memory values live only as long as the process.
     */
    public void setToMem(String key, Object value) {
        mMem.put(key, value);
    }
}
