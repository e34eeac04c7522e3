package com.chartboost.heliumsdk.impl;

import java.util.Timer;
import java.util.TimerTask;

/** Expires a placement batch whose line items have not all loaded after the batch timeout. */
public class PendingRequestTask implements Runnable {

    public final PlacementManager placementManager;
    public final PlacementManager.PlacementBatch batch;

    public PendingRequestTask(PlacementManager placementManager, PlacementManager.PlacementBatch batch) {
        this.placementManager = placementManager;
        this.batch = batch;
    }

    @Override
    public void run() {
        Timer timer = batch.timer;
        if (batch.active && timer != null) {
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        PlacementManager.expireBatch(placementManager, batch);
                    }
                }, HeliumConfig.nonProgBatchTimeout * 1000L);
            } catch (IllegalStateException e) {
                // The batch finished meanwhile and its timer was cancelled
            }
        }
    }
}
