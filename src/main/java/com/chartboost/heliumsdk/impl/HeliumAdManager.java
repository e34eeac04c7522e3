package com.chartboost.heliumsdk.impl;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.ad.HeliumAd;
import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.ad.HeliumInterstitialAd;
import com.chartboost.heliumsdk.ad.HeliumRewardedAd;
import com.chartboost.heliumsdk.domain.Bids;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The ad manager class is the core of the SDK. It tracks the state of each
 * placement and communicates between ad events, partners and server requests.
 */
public class HeliumAdManager {

    public final AdRepository adRepository;
    public final PartnerProxyManager partnerRegistry;
    public final TaskExecutor dispatcher;
    public final AuctionManager auctionManager;
    public final PlacementManager bidManager;

    public final AdStateStore adStateStore;

    public Integer interstitialCount;
    public Integer rewardedCount;

    public final Executor executor;

    /**
     * Constructor for the ad manager
     * @param repository Reference to the repository, used to fetch ads for the ranked bids
     */
    public HeliumAdManager(AdRepository repository, PartnerProxyManager manager, AuctionManager runner, TaskExecutor dispatcher, PlacementManager bidManager){
        // Counts start at zero for every new manager.
        adRepository = repository;
        this.partnerRegistry = manager;
        this.dispatcher = dispatcher;
        this.auctionManager = runner;
        this.bidManager = bidManager;

        //Start or reset counts
        this.interstitialCount = 0;
        this.rewardedCount = 0;

        // Subscribes this instance's @Subscribe handlers to the default EventBus.
        EventBus.getDefault().register(this);

        adStateStore = new AdStateStore();

        // Pool sized to number of ad types

        executor =  Executors.newFixedThreadPool(2);
    }

    /**
     * Checks to see if there is an ad ready to show.
     * A loaded ad whose partner is no longer ready is marked as failed.
     *
     * @param placement where ad is to be displayed
     * @return true if ad is ready for display
     */
    public boolean isReadyToShow(HeliumAd placement){

        // Ready only when the active bid's partner says so; a missing state, bid or proxy gives
        // false.
        AdIdentifier identifier = new AdIdentifier(placement.adType,placement.placementName);

        AdState state = adStateStore.states.get(identifier);

        if (state != null) {

            boolean readyToShow = false;

            // Ask the partner of the active bid whether its ad can be shown

            Bids bids = state.bidPayload;

            if (bids != null && bids.getActiveBid() != null) {

                BasePartnerProxy proxy = partnerRegistry.partnerProxies.get(state.bidPayload.getActiveBid().partnerName);

                if (proxy != null) {
                    readyToShow = proxy.readyToShow(state.bidPayload.getActiveBid());
                }
            }

            // State 3 is loaded, state 6 is failed
            if (state.state == 3 && !readyToShow) {

                // A loaded ad that can no longer be shown is marked failed (6), which AdLoadTask
                // accepts as loadable again.
                adStateStore.setState(identifier, 6);
            }

            return readyToShow;
        } else {

            return false;
        }
    }


    @Override
    public void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called after ads have finished loading for a given placement, indicating whether they have
     * loaded successfully.
     */
    @Subscribe
    public void onHeliumAdLoaded(AdLoadedEvent adLoadedEvent) {

        // Every event handler locks adStateStore, so state changes and listener calls do not
        // interleave.
        synchronized (adStateStore) {

            AdState adState = adStateStore.getState(adLoadedEvent.placement);

            if (adState != null) {

                // Return resulting log event

                if (adLoadedEvent.error != null) {

                    // bidPayload is set in onRankedListReady before a load starts.
                    HeliumLog.reportEvent(adState.bidPayload.getAuctionID(), "e", "load_ad", adState.bidPayload.getPartnerID(), partnerRegistry.getPartnerVersion(adState.bidPayload.getPartnerID()), adLoadedEvent.error);

                    // Ad failed to load, clear state
                    
                    adStateStore.remove(adLoadedEvent.placement);

                } else {

                    // Return successful ad load event
                    if (adState.identifier.type == 0) {
                        ((HeliumInterstitialAd) adState.ad).heliumInterstitialAdListener.didReceiveWinningBid(adLoadedEvent.placement.placementName, adState.bidPayload.getBidInfo());
                    } else if (adState.identifier.type == 1) {
                        ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didReceiveWinningBid(adLoadedEvent.placement.placementName, adState.bidPayload.getBidInfo());
                    }

                    HeliumLog.logDebug("Helium Ad successfully loaded for " + adLoadedEvent.placement);

                    // Notify partner to process its winning bid
                    BidsTask task = new BidsTask(adState.bidPayload, new AuctionCallback(this));
                    // Winning bid processing is queued on the dispatcher instead of running under
                    // this lock.
                    dispatcher.executor.execute(dispatcher.new TaskRunnable(task));

                    // Update ad state to loaded

                    adStateStore.setState(adLoadedEvent.placement, 3);
                }

                // Notify user of cache event

                if (adState.identifier.type == 0) {
                    ((HeliumInterstitialAd) adState.ad).heliumInterstitialAdListener.didCache(adLoadedEvent.placement.placementName, adLoadedEvent.error);
                } else if (adState.identifier.type == 1) {
                    ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didCache(adLoadedEvent.placement.placementName, adLoadedEvent.error);
                }

            } else {

                // With no state there is no auction or partner to name, so empty ids are sent.
                HeliumLog.reportEvent("", "e", "load_ad", "", "", new HeliumAdError("onHeliumAdLoaded event failed", 11));

                // Ad failed to load, clear state

                adStateStore.remove(adLoadedEvent.placement);
            }
        }

    }

    /**
     * Called after the full screen UI is shown in the app, but before it has loaded fully for the
     * user to see
     */
    @Subscribe
    public void onHeliumAdShown(AdShowedEvent adShowedEvent) {

        // Update impression count

        if (adShowedEvent.placement.type == 0) {
            // Counts rise even when the show failed or the state is missing, and they feed the
            // batch count of the next load.
            interstitialCount++;
        } else if (adShowedEvent.placement.type == 1) {
            rewardedCount++;
        }
        

        synchronized (adStateStore) {

            AdState adState = adStateStore.getState(adShowedEvent.placement);

            if (adState != null) {

                if (adShowedEvent.error != null) {

                    // State is removed after a failed show, so the placement can be loaded again.
                    HeliumLog.reportEvent(adState.bidPayload.getAuctionID(), "e", "show_ad", adState.bidPayload.getPartnerID(), partnerRegistry.getPartnerVersion(adState.bidPayload.getPartnerID()), adShowedEvent.error);

                    // Ad failed to show, clear state

                    adStateStore.remove(adShowedEvent.placement);

                } else {

                    // Update ad state to showing

                    adStateStore.setState(adShowedEvent.placement, 5);

                    // In test mode 1 the show is not reported to the server.
                    if (HeliumSdk.getTestMode() != 1) {

                        // Report this ad show to notify its trackers

                        AdShowRequest request = new AdShowRequest(adState.bidPayload.getAuctionID(), new HeliumRequest.ResponseListener() {
                            @Override
                            public void onSuccess(HeliumRequest request, JSONObject response) {
                            }

                            @Override
                            public void onFailure(HeliumRequest request, RequestError error) {}
                        });

                        // The show report is fire and forget; both outcomes are ignored.
                        dispatcher.executor.execute(dispatcher.new TaskRunnable(request));
                    }
                }

                if (adState.identifier.type == 0) {
                    ((HeliumInterstitialAd) adState.ad).heliumInterstitialAdListener.didShow(adShowedEvent.placement.placementName, adShowedEvent.error);
                } else if (adState.identifier.type == 1) {
                    ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didShow(adShowedEvent.placement.placementName, adShowedEvent.error);
                }

            } else {

                HeliumLog.logError("Helium Ad failed to show, internal heliumError");
                HeliumLog.reportEvent("", "e", "show_ad", "", "", new HeliumAdError("onHeliumAdShown event failed", 11));
            }
        }
    }

    /**
     * Called when the ad expires.
     */
    @Subscribe
    public void onHeliumAdExpired(AdExpiredEvent adExpiredEvent){

        synchronized (adStateStore) {

            throw new NullPointerException();
        }
    }

    /**
     * Helium callback invoked as a general event to notify the app that an ad has been clicked
     *
     * Note:  this callback may not be invoked if an ad partner does not invoke it.
     */
    @Subscribe
    public void onHeliumAdClicked(AdClickedEvent adClickedEvent){

        synchronized (adStateStore) {

            AdState adState = adStateStore.getState(adClickedEvent.placement);

            if (adState != null) {

                // A click only sends a report; no app listener is called here.
                AdClickRequest request = new AdClickRequest(adState.bidPayload.getAuctionID(), new HeliumRequest.ResponseListener() {
                    @Override
                    public void onSuccess(HeliumRequest request, JSONObject response) {

                    }

                    @Override
                    public void onFailure(HeliumRequest request, RequestError error) {

                    }
                });

                // Queued on the dispatcher while the lock is held; the request itself runs later.
                dispatcher.executor.execute(dispatcher.new TaskRunnable(request));
            } else {

                HeliumLog.logError("Helium Ad failed to click, internal heliumError");
                HeliumLog.reportEvent("", "e", "click_ad", "", "", new HeliumAdError("onHeliumAdClicked event failed", 11));
            }
        }
    }

    /**
     * Helium callback invoked as a general event to notify the app that an ad has been closed
     */
    @Subscribe
    public void onHeliumAdClosed(AdClosedEvent adCloseEvent){

        synchronized (adStateStore) {

            // Closing always removes the state, so the placement can load again.
            AdState adState = adStateStore.getState(adCloseEvent.placement);

            if (adState != null) {

                // Return ad close event to app

                if (adState.identifier.type == 0) {
                    ((HeliumInterstitialAd) adState.ad).heliumInterstitialAdListener.didClose(adCloseEvent.placement.placementName, adCloseEvent.error);
                } else if (adState.identifier.type == 1) {
                    ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didClose(adCloseEvent.placement.placementName, adCloseEvent.error);
                }

                // Clear ad state

                adStateStore.remove(adCloseEvent.placement);
            }
        }
    }

    /**
     * Helium callback invoked to notify the app that the user has been reward for the viewed ad.
     */
    @Subscribe
    public void onHeliumAdDidReceiveRewardEvent(AdRewardEvent adRewardEvent){

        // Non-rewarded placements return early, so no reward request is sent for them.
        synchronized (adStateStore) {

            AdState adState = adStateStore.getState(adRewardEvent.placement);

            if (adState != null) {

                // Return reward event to app

                if (adState.identifier.type == 1) {
                    ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didReceiveReward(adRewardEvent.placement.placementName, adRewardEvent.rewardName);
                } else {

                    // Only rewarded ads give rewards
                    return;
                }

                // The reward report is sent only after the listener has been called.
                AdRewardRequest request = new AdRewardRequest(adState.bidPayload.getAuctionID(), new HeliumRequest.ResponseListener() {
                    @Override
                    public void onSuccess(HeliumRequest request, JSONObject response) {

                    }

                    @Override
                    public void onFailure(HeliumRequest request, RequestError error) {

                    }
                });

                // Pass request through dispatch
                dispatcher.executor.execute(dispatcher.new TaskRunnable(request));
            }
        }
    }


    /**
     * Handles both auction outcomes. An error resets the placement to new (0) and tells the
     * listener. A result moves it to loading (2) and fetches the ad.
     */
    @Subscribe
    public void onRankedListReady(BidsFailedEvent bidsFailedEvent){

        synchronized (adStateStore) {

            AdState adState = adStateStore.getState(bidsFailedEvent.placement);

            if (adState != null) {

                // Create ads from rankings

                adState.bidPayload = bidsFailedEvent.bids;
                // Bids are stored before branching so later handlers can read the auction and
                // partner ids.
                adStateStore.states.put(adState.identifier, adState);

                if (bidsFailedEvent.error != null) {

                    // Errors with code 2 are passed to the listener but not reported to the
                    // server.
                    if (bidsFailedEvent.error.code != 2) {

                        HeliumLog.reportEvent(adState.bidPayload.getAuctionID(), "e", "load_bid", adState.bidPayload.getPartnerID(), partnerRegistry.getPartnerVersion(adState.bidPayload.getPartnerID()), bidsFailedEvent.error);
                    }

                    // Reset ad state to new

                    adStateStore.setState(bidsFailedEvent.placement, 0);

                    // Push cache result to listener
                    if (adState.identifier.type == 0) {
                        ((HeliumInterstitialAd) adState.ad).heliumInterstitialAdListener.didCache(bidsFailedEvent.placement.placementName, bidsFailedEvent.error);
                    } else if (adState.identifier.type == 1) {
                        ((HeliumRewardedAd) adState.ad).heliumRewardedAdListener.didCache(bidsFailedEvent.placement.placementName, bidsFailedEvent.error);
                    }
                } else {

                    // Load ad that has emerged from server winner list, state 2 is loading
                    adStateStore.setState(bidsFailedEvent.placement, 2);

                    // Update repository
                    Bids bids = adState.bidPayload;
                    // Bids are stored under their own identifier before the fetch starts.
                    adRepository.bidsByIdentifier.put(bids.adIdentifier, bids);
                    adRepository.startFetch(bids);
                }

            } else {

                // An event for a placement with no state changes nothing here.
                HeliumLog.logError("Helium Ad failed to load, internal Helium Error");
                HeliumLog.reportEvent("", "e", "ranked_list_ready", "", "", new HeliumAdError("onRankedListReady event failed", 11));
            }
        }
    }


}
