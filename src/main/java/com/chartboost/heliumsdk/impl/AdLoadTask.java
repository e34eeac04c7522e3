/*
 * Starts one load request for a placement on a worker thread. It looks up the placement's AdState
 * or makes a new one, and may post a state log request. It rejects the load with error code 11
 * through the listener's didCache when the placement is already bidding, loading, loaded or
 * showing. Otherwise it marks the state as bidding and stores it, then collects the configured
 * placement bids that match the placement. With no bids it starts the auction at once. With bids
 * it registers a batch, runs one task per bid plus a pending-request task, and passes a callback
 * that starts the auction.
 */
package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class AdLoadTask implements Runnable{

    public final HeliumAdManager handler;

    public final HeliumAd ad;

    public AdLoadTask(HeliumAdManager handler, HeliumAd ad){
        this.handler = handler;
        this.ad = ad;
    }

    @Override
    public void run() {

        // The identifier is the key into the state store and is matched against each placement
        // bid's adIdentifier with equals.
        AdIdentifier placement = new AdIdentifier(ad.adType, ad.placementName);

        AdState state = handler.adStateStore.states.get(placement);

        // Start a new state if this placement has none yet

        if (state == null) {
            // A fresh state is not stored yet; other tasks can see it only once it passes the
            // duplicate check and is put in the store below.
            state = new AdState(ad);
        }

        if (HeliumConfig.shouldNotifyLoads){

            // Build the request id from the session id and the current time

            String sessionId = DeviceInfo.sessionId;

            // The session id is made once, on demand, and kept globally, so later loads and
            // requests reuse it.
            if (DeviceInfo.sessionId == null) {

                sessionId = UUID.randomUUID().toString();
                DeviceInfo.sessionId = sessionId;
            }

            // The request id joins the session id and the current milliseconds, e.g. session "s1"
            // at 1000 ms gives "s11000"; two loads in the same millisecond get the same id.
            state.requestId = sessionId + System.currentTimeMillis();

            // Submit ad state log request

            String adType = "unknown";
            // Type 0 maps to interstitial and 1 to rewarded; any other type is logged as
            // "unknown".
            if (placement.type == 0) {
                adType = "interstitial";
            } else if (placement.type == 1) {
                adType = "rewarded";
            }

            String stateDescription = "unknown";
            // The state is described before this task changes it, so the log records the state the
            // placement was in when load was called; a fresh state logs "new".
            switch (state.state) {
                case 0:
                    stateDescription = "new";
                    break;
                case 1:
                    stateDescription = "bidding";
                    break;
                case 2:
                    stateDescription = "loading";
                    break;
                case 3:
                    stateDescription = "loaded";
                    break;
                case 4:
                    stateDescription = "show requested";
                    break;
                case 5:
                    stateDescription = "showing";
                    break;
                case 6:
                    stateDescription = "failed";
                    break;
                case 7:
                    stateDescription = "expired";
                    break;
            }

            AdLoadCallback logCallback = new AdLoadCallback(handler);

            AdStateLogRequest logRequest = new AdStateLogRequest(placement.placementName, adType, state.requestId, stateDescription, logCallback);

            // The log request runs on the dispatcher's executor apart from the load, and nothing
            // below waits for it.
            handler.dispatcher.executor.execute(handler.dispatcher.new TaskRunnable(logRequest));
        }

        // States 1, 2, 3 and 5: bidding, loading, loaded and showing
        if (state.state == 1 || state.state == 2 || state.state == 3 || state.state == 5) {

            // Return error to duplicate ad request
            if (ad.adType == 0) {
                ((HeliumInterstitialAd) ad).heliumInterstitialAdListener.didCache(ad.placementName, new HeliumAdError("Interstitial Load Failed, placement is already loading", 11));
            } else if (ad.adType == 1) {
                ((HeliumRewardedAd) ad).heliumRewardedAdListener.didCache(ad.placementName, new HeliumAdError("Rewarded Load Failed, placement is already loading", 11));
            }

        } else {

            // Track the state of this placement

            state.state = 1;
            // The state is marked bidding and stored before any bid work is queued, so a second
            // load for the same placement hits the duplicate check.
            handler.adStateStore.states.put(state.identifier, state);

            // Copied into a final local so the callback keeps the request id as it is now.
            final String requestId = state.requestId;

            // Gather the current impression count for this ad

            Integer batchCount;

            // The manager raises these counts each time an ad is shown; the value is copied into
            // finalCount below, so later shows don't change the count sent to this auction.
            if (state.identifier.type == 0) {
                batchCount = handler.interstitialCount;
            } else if (state.identifier.type == 1) {
                batchCount = handler.rewardedCount;
            } else {
                batchCount = 0;
            }

            // Start bid request

            PlacementManager bidManager = handler.bidManager;

            final Integer finalCount = batchCount;

            // Builds and queues the auction request once bidding for the placement is done; it
            // runs directly when there are no bids and is otherwise handed to the batch.
            PlacementManager.PlacementCallback callback = new PlacementManager.PlacementCallback() {
                @Override
                public void onComplete(AdIdentifier identifier) {

                    AuctionManager manager = handler.auctionManager;

                    AuctionResultListener resultListener = new AuctionResultListener(manager, identifier);

                    // Collect all registered partner proxies

                    PartnerProxyManager proxyManager = manager.partnerProxyManager;

                    ArrayList<BasePartnerProxy> partners = new ArrayList<>();
                    for (Map.Entry<String, BasePartnerProxy> entry : proxyManager.partnerProxies.entrySet()) {
                        // Each proxy is looked up again by its key, and null values are skipped,
                        // so the auction gets only the proxies present at this moment.
                        BasePartnerProxy proxy = proxyManager.partnerProxies.get(entry.getKey());
                        if (proxy != null) {
                            partners.add(proxy);
                        }
                    }

                    AuctionRequest auctionRequest = new AuctionRequest(identifier, requestId, finalCount, resultListener, partners, manager.auctionContext);

                    // The auction runs on the auction manager's dispatcher, not on this task's
                    // thread.
                    manager.dispatcher.executor.execute(manager.dispatcher.new TaskRunnable(auctionRequest));
                }
            };

            // Collect the bids configured for this placement

            ArrayList<PlacementBid> bids = new ArrayList<>();
            // Scans every configured placement bid and keeps only those for this placement.
            Iterator<PlacementBid> iterator = bidManager.placements.iterator();
            while (iterator.hasNext()) {
                PlacementBid bid = iterator.next();
                if (bid.adIdentifier.equals(placement)) {
                    bids.add(bid);
                }
            }

            if (bids.isEmpty()) {
                // With no bids the auction callback runs synchronously on this thread.
                callback.onComplete(placement);
            } else {
                PlacementManager.PlacementBatch request = bidManager.new PlacementBatch(placement, bids, callback);
                // The batch is registered under the placement before any bid task is queued, so
                // those tasks can find it.
                bidManager.batches.put(placement, request);
                for (Bid bid : bids) {
                    bidManager.executor.execute(new PlacementBidTask(bidManager, bid));
                }
                // The pending-request task is queued after all bid tasks; when each one finishes
                // depends on the executor.
                bidManager.executor.execute(new PendingRequestTask(bidManager, request));
            }
        }
    }
}
