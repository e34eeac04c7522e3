/*
 * Process-wide registry from position id to its live DelayPositionImp. The map is concurrent, so
 * threads can add, look up and remove entries without locking. Adding a second object for the same
 * id replaces the first.
 */
package com.talrinix.sdk.core;

import com.talrinix.sdk.core.delaypos.DelayPositionImp;
import com.talrinix.sdk.utils.model.Pos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the live delay positions; their Pos come from the lazy config registered in PosManager.
 */
public class DelayPositionManager {
    private Map<Integer, DelayPositionImp> mPositions = new ConcurrentHashMap<>();

    private DelayPositionManager() {
    }

    private static final class DelayHolder {
        private static final DelayPositionManager INSTANCE = new DelayPositionManager();
    }

    public static DelayPositionManager getInstance() {
        return DelayHolder.INSTANCE;
    }

    public void add(int posId, DelayPositionImp position) {
        mPositions.put(posId, position);
    }

    public DelayPositionImp get(int posId) {
        return mPositions.get(posId);
    }

    /**
     * Reads the position's data from PosManager, not from this registry, so it can return a Pos
     * even when no live object exists, and null when PosManager has none.
     */
    public Pos getPosition(int posId) {
        return PosManager.getInstance().getPosition(posId);
    }

    public void remove(int posId) {
        mPositions.remove(posId);
    }
}
