package com.talrinix.sdk.core;

import android.app.Activity;

import com.talrinix.sdk.utils.model.Pos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The positions the config (and lazy config) named, and the live BTPositionImps.
 */
public class PosManager {
    private Map<Integer, Pos> mPosMap = new ConcurrentHashMap<>();
    private Map<Integer, BTPositionImp> mPositions = new ConcurrentHashMap<>();

    private PosManager() {
    }

    private static final class PosHolder {
        private static final PosManager INSTANCE = new PosManager();
    }

    public static PosManager getInstance() {
        return PosHolder.INSTANCE;
    }

    public Pos getPosition(int posId) {
        return mPosMap.get(posId);
    }

    public void addPos(Pos pos) {
        mPosMap.put(pos.getId(), pos);
    }

    public void add(int posId, BTPositionImp position) {
        mPositions.put(posId, position);
    }

    public void remove(int posId) {
        mPositions.remove(posId);
    }

    /**
     * A position can be shown once its end card (if it has one) is on disk; otherwise cause[0] says why not.
     */
    public boolean canDisplay(Pos pos, String[] cause) {
        if (pos.getEcid() != 0) {
            return AssetsManager.getInstance().isEndCardReady(pos.getEcid(), cause);
        }
        return true;
    }

    public void onResume(Activity activity) {
        for (BTPositionImp position : mPositions.values()) {
            position.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (BTPositionImp position : mPositions.values()) {
            position.onPause(activity);
        }
    }
}
