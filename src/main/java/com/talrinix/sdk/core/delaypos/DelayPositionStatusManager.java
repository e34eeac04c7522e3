/*
 * Process-wide map from position id to its last recorded PositionStatus. update overwrites the
 * entry, and get returns UNKNOW for any id that was never recorded.
 */
package com.talrinix.sdk.core.delaypos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelayPositionStatusManager {

    private static DelayPositionStatusManager INSTANCE = null;
    private Map<Integer, PositionStatus> statusMap;

    /**
     * Lazily created under the class lock so all callers share one map.
     */
    public synchronized static DelayPositionStatusManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DelayPositionStatusManager();
        }
        return INSTANCE;
    }

    private DelayPositionStatusManager() {
        statusMap = new ConcurrentHashMap<>();
    }

    public void update(int posId, PositionStatus positionStatus) {
        statusMap.put(posId, positionStatus);
    }

    public PositionStatus get(int posId) {
        PositionStatus status = statusMap.get(posId);
        if (status == null) {
            return PositionStatus.UNKNOW;
        }
        return status;
    }

    public enum PositionStatus {
        UNKNOW,
        NEW,
        LOAD,
        SHOW,
        HIDE,
        CLOSE,
        DESTORY,

    }
}
