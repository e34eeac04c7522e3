/*
 * Assigns stable integer ids to web view names and maps ids back to names. The counter starts at
 * 1000 and is incremented before use, so the first new name receives 1001.
 */
package com.talrinix.sdk.cwv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WebviewIdGenerator {

    private static final class WvIdHolder {
        private static final WebviewIdGenerator INSTANCE = new WebviewIdGenerator();
    }

    // wv id起始值
    private AtomicInteger wvIdCnt;
    private Map<String, Integer> wvIdMap;
    private Map<Integer, String> wvNameMap;

    private WebviewIdGenerator() {
        wvIdCnt = new AtomicInteger(1000);
        wvIdMap = new ConcurrentHashMap<>();
        wvNameMap = new ConcurrentHashMap<>();
    }

    public static WebviewIdGenerator getInstance() {
        return WvIdHolder.INSTANCE;
    }


    public int getId(String wvName) {

        if (!wvIdMap.containsKey(wvName)) {
            int id = wvIdCnt.incrementAndGet();
            wvIdMap.put(wvName, id);
            wvNameMap.put(id, wvName);
        }

        // Repeat calls with the same name return the id stored the first time.
        return wvIdMap.get(wvName);
    }

    /**
     * Returns null for an id that was never issued.
     */
    public String getName(int id) {
        return wvNameMap.get(id);
    }
}
