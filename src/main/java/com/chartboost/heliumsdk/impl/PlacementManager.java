/*
 * Tracks the mediated placements parsed from a server response and the batches of pre-caching bids
 * loaded for them. parsePlacements saves the raw response in shared preferences and rebuilds the
 * placement list; batches are kept in a concurrent map keyed by placement. Each
 * PreCacheLoadedEvent from the EventBus decrements its batch's pending count and marks matching
 * placements as pre-cached. A batch ends either when the count reaches zero or when expireBatch
 * runs. finishBatch then removes the batch, calls its callback and queues a BatchRequest.
 */
package com.chartboost.heliumsdk.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helium's state management of placements and ad cache. */
public class PlacementManager {

    /** Listener notified when a placement batch finishes. */
    public interface PlacementCallback { void onComplete(AdIdentifier placement); }

    /**
     * A batch of pre-caching bids for one placement.
     */
    public class PlacementBatch implements Iterable<PlacementBid> {
        public final AdIdentifier placement;
        public final List<PlacementBid> bids;
        /**
         * Starts at the bid count and drops by one for each pre-cache result; zero means every bid
         * has answered.
         */
        public final AtomicInteger pendingCount;
        public final PlacementCallback callback;
        public Timer timer;
        /**
         * Cleared when the batch finishes. Both completion paths check it, so the batch is
         * finished only once.
         */
        public boolean active;

        public PlacementBatch(AdIdentifier placement, List<PlacementBid> bids, PlacementCallback callback) {
            this.placement = placement;
            // Wraps the given list without copying it; pendingCount is taken from its size at this
            // point.
            this.bids = Collections.synchronizedList(bids);
            this.pendingCount = new AtomicInteger(bids.size());
            this.callback = callback;
            this.timer = new Timer();
            this.active = true;
        }

        public AdIdentifier getPlacement() { return placement; }

        @Override
        public Iterator<PlacementBid> iterator() { return bids.iterator(); }
    }

    public final List<PlacementBid> placements;

    public final PartnerProxyManager partnerManager;
    public final TaskExecutor taskRunner;

    // Used to run processes asynchronously
    public final Executor executor;

    public ConcurrentHashMap<AdIdentifier, PlacementBatch> batches;

    public final SharedPreferences preferences;

    public PlacementManager(Context context, final TaskExecutor taskRunner, final PartnerProxyManager partnerManager) {
        this.taskRunner = taskRunner;
        this.partnerManager = partnerManager;
        this.executor = Executors.newFixedThreadPool(2);
        this.placements = Collections.synchronizedList(new CopyOnWriteArrayList<PlacementBid>());
        this.batches = new ConcurrentHashMap<AdIdentifier, PlacementBatch>();

        // Registering is what delivers PreCacheLoadedEvent to onPlacementPreloaded; finalize
        // undoes it.
        EventBus.getDefault().register(this);

        preferences = context.getSharedPreferences("HELIUM_PLACEMENTS_IDENTIFIER", Context.MODE_PRIVATE);
    }

    public static void parsePlacements (PlacementManager pm, JSONObject response) {
        // Old placements are dropped and the raw response is saved before parsing. An invalid
        // response is therefore still stored, and it leaves a partial or empty list.
        pm.placements.clear();
        SharedPreferences.Editor editor = pm.preferences.edit();
        editor.putString("HELIUM_PLACEMENTS_IDENTIFIER", response.toString());
        editor.apply();

        try {
            HeliumConfig.companyId = response.getString("company_id");
            JSONArray heliumPlacements = (JSONArray) response.get("placements");

            for (int index = 0; index < heliumPlacements.length(); index++) {
                JSONObject content = (JSONObject) heliumPlacements.get(index);
                String placementName = content.getString("helium_placement");
                String adType = content.getString("type");
                int type;
                // Only interstitial (0) and rewarded (1) are accepted. Any other type is logged
                // and that whole placement entry is skipped.
                if (adType.equals("interstitial")) {
                    type = 0; // Interstitial
                } else if (adType.equals("rewarded")){
                    type = 1;// Rewarded
                } else {
                    HeliumLog.logError("Unsupported Ad format: " + adType);
                    continue;
                }
                AdIdentifier adIdentifier = new AdIdentifier(type, placementName);
                JSONArray batches = content.getJSONArray("batches");
                for (int batchIndex=0; batchIndex < batches.length(); batchIndex++) {
                    JSONObject jsonBatch = (JSONObject) batches.get(batchIndex);
                    int batchPriority = jsonBatch.getInt("priority");
                    JSONArray lineItems = jsonBatch.getJSONArray("line_items");
                    for (int lineItemIndex = 0; lineItemIndex< lineItems.length(); lineItemIndex++) {
                        JSONObject lineItem = (JSONObject) lineItems.get(lineItemIndex);
                        String partnerName = lineItem.getString("partner_id");
                        String partnerPlacement = lineItem.getString("partner_placement");
                        String lineItemId = lineItem.getString("line_item_id");
                        int placementPriority = lineItem.getInt("priority");
                        // Each line item becomes its own PlacementBid carrying both the batch
                        // priority and its own priority. For example, two batches of three items
                        // add six entries.
                        PlacementBid placement = new PlacementBid(adIdentifier, partnerName, partnerPlacement, lineItemId, batchPriority, placementPriority);
                        pm.placements.add(placement);
                    }
                }
            }
            HeliumLog.logDebug("Mediated placements parsed: " + pm.placements.toString());
        } catch (JSONException e) {
            HeliumLog.logError("Mediated placements' info not valid: " + e.getMessage());
        }
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onPlacementPreloaded(final PreCacheLoadedEvent evt) {
        // The batch is looked up by the bid's AdIdentifier, which equals any identifier with the
        // same type and name.
        PlacementBatch batch = batches.get(evt.bid.adIdentifier);

        if (batch != null) {
            // The count is decremented for failures too, so a failed load still counts toward
            // completion.
            batch.pendingCount.decrementAndGet();

            if (evt.error == null) {
                String partnerPlacement = evt.bid.partnerPlacementName;
                // Every placement in the batch with the same partner placement name is marked, not
                // just the first one.
                for (PlacementBid placement : batch.bids) {
                    if (placement.partnerPlacementName.equals(partnerPlacement)) {
                        placement.preCached = Boolean.TRUE;
                    }
                }
            }

            // For example, a batch of 3 finishes on its third result; the timer is then stopped
            // and dropped.
            if (batch.active && batch.pendingCount.get() == 0) {
                finishBatch(batch);
                batch.timer.cancel();
                batch.timer.purge();
                batch.timer = null;
            }
        }
    }

    public static void expireBatch(PlacementManager pm, PlacementBatch batch) {
        // Does nothing for a batch that has already finished.
        if(batch.active) {
            batch.active = false;
            for(Bid bid : batch.bids) {
                long now = System.currentTimeMillis();
                // Bids without an end time are still loading. They get the current time and,
                // unless they already hold an error, a timeout error with code 7.
                if(bid.loadTimePartnerEnd == 0) {
                    bid.loadTimePartnerEnd = now;
                    if(bid.error == null) {
                        bid.error = new HeliumAdError("Pre-Caching Timed out", 7);
                    }
                }
            }
            pm.finishBatch(batch);
            batch.timer.cancel();
        }

    }

    public final void finishBatch(PlacementBatch batch) {
        batch.active = false;
        // Stamps any bid that still has no end time, so every bid in the request carries one.
        for(Bid bid : batch.bids) {
            long now = System.currentTimeMillis();
            if(bid.loadTimePartnerEnd == 0) {
                bid.loadTimePartnerEnd = now;
            }
        }
        // Removal comes before the callback, so late results for this placement no longer reach
        // this batch.
        batches.remove(batch.placement);
        batch.callback.onComplete(batch.placement);
        // The batch is reported through a BatchRequest run on the task runner's executor, and its
        // responses are not acted on.
        taskRunner.executor.execute(taskRunner.new TaskRunnable(new BatchRequest(batch, new HeliumRequest.ResponseListener() {
            @Override
            public void onSuccess(HeliumRequest request, JSONObject response) {
            }

            @Override
            public void onFailure(HeliumRequest request, RequestError error) {
            }
        })));
    }
}
