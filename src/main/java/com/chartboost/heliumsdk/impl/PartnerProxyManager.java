/*
 * Keeps partner proxies keyed by partner id and routes bid loads and ad lifecycle callbacks
 * between them and the EventBus. SetupTask runs a proxy's setup on a background thread and stamps
 * its start time; the listener's setup callback turns that stamp into a duration. loadBid checks
 * the proxy, the ad type and readiness. It then either reports a result at once through the same
 * listener or hands the bid to the proxy along with a timeout task. The listener posts load, show,
 * click, close and reward events for subscribers such as PlacementManager.
 */
package com.chartboost.heliumsdk.impl;

import android.os.AsyncTask;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

/** Class is in charge of partner proxies and loading bids. */
public class PartnerProxyManager {
    public static int attemptCount;
    /**
     * Static, so it is shared by all instances; loadBid multiplies it by 1000 to get the timeout
     * delay in milliseconds.
     */
    public static int bidTimeoutSeconds;

    /**
     * Cancelled by the setup callback of the partner id checked there, so it must be assigned
     * before that callback fires.
     */
    public Timer setupTimer;
    public final Map<String, BasePartnerProxy> partnerProxies = new HashMap<>();
    public final BidContext owner;
    public Boolean ready = false;

    public final BasePartnerProxy.PartnerProxyListener proxyListener = new BasePartnerProxy.PartnerProxyListener() {
        @Override
        public void onPartnerProxySetupComplete(final PartnerInfo partnerInfo, final HeliumAdError error) {
            BasePartnerProxy proxy = partnerProxies.get(partnerInfo.partnerId);
            if (proxy != null && error == null) {
                // setupTime held the nanoTime start written by SetupTask and now holds the elapsed
                // nanoseconds, e.g. 250,000,000 ns logs as 250 ms. The conversion happens only on
                // success.
                proxy.setupTime = System.nanoTime() - proxy.setupTime;
                HeliumLog.logDebug(partnerInfo.partnerId + " sdk started in " + proxy.setupTime / 1_000_000 + " ms");
            }
            // Setup counts as fully ready only when no registered proxy has state 1.
            Boolean proxiesReady = true;
            for (String partnerId : partnerProxies.keySet()) {
                proxy = partnerProxies.get(partnerId);
                if (proxy != null && proxy.state == 1) {
                    proxiesReady = false;
                    break;
                }
            }

            // Helium startup finished when the Chartboost SDK setup completed
            if (partnerInfo.partnerId.equals("chartboost")) {
                setupTimer.cancel();

                EventBus.getDefault().post(new SetupCompleteEvent(error, partnerInfo, proxiesReady));
            }

            if (error == null) {
                HeliumLog.logDebug(partnerInfo.partnerId + " setup successful");
            } else {
                HeliumLog.logError("[Helium][" + partnerInfo.displayName + "] Setup failed with reason: " + error.getMessage() + "Code: " + error.getCode());
                // A failure is both logged locally and sent as a log event carrying the partner's
                // id and version.
                HeliumLog.reportEvent("", "o", "Helium-SDK-Start", partnerInfo.partnerId, partnerInfo.partnerVersion, error);
            }
        }

        /** Called when a bid's ad is loaded. */
        @Override
        public void onPartnerProxyLoadedAd(final Bid bid, final HeliumAdError error) {
            if (bid != null) {
                // The error and end time are stored on the bid itself. Batch expiry later uses a
                // zero end time to tell pending bids from finished ones.
                bid.error = error;
                bid.loadTimePartnerEnd = System.currentTimeMillis();
                // pre-caching bids are handled differently
                if (bid.isPreCachingBid) {
                    // Pre-caching results go to PlacementManager's batch tracking. loadBid never
                    // schedules a timeout for these bids, so nothing is cancelled here.
                    EventBus.getDefault().post(new PreCacheLoadedEvent(bid, error));
                } else {
                    // the bid has loaded before the timeout
                    bid.timeOut.cancel();
                    bid.timeOut.purge();
                    EventBus.getDefault().post(new AdLoadedEvent(bid.adIdentifier, error));
                }
            }
        }

        /** Called when an ad is shown by a partner. */
        @Override
        public void onPartnerProxyShowedAd(final AdIdentifier adIdentifier, final HeliumAdError error) {
            // A lost identifier cannot be routed to a placement, so it is sent as a log event with
            // code 11 instead of being posted.
            if (adIdentifier == null) {
                HeliumLog.reportEvent("", "o", "show_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            } else {
                EventBus.getDefault().post(new AdShowedEvent(adIdentifier, error));
            }
        }

        /** Called when an ad is selected(clicked) by a partner. */
        @Override
        public void onPartnerProxyClickedAd(final AdIdentifier adIdentifier, final HeliumAdError error) {
            if (adIdentifier == null) {
                HeliumLog.reportEvent("", "o", "clicked_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            } else {
                EventBus.getDefault().post(new AdClickedEvent(adIdentifier, null));
            }
        }

        /** Called when an ad is closed by a partner. */
        @Override
        public void onPartnerProxyClosedAd(final AdIdentifier adIdentifier, final HeliumAdError error) {
            if (adIdentifier == null) {
                HeliumLog.reportEvent("", "o", "close_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            } else {
                EventBus.getDefault().post(new AdClosedEvent(adIdentifier, null));
            }
        }

        /** Called when an ad is rewarded by a partner. */
        @Override
        public void onPartnerProxyRewarded(final AdIdentifier placement, final String reward, final HeliumAdError error) {
            if (placement == null) {
                HeliumLog.reportEvent("", "o", "reward_ad", "", "", new HeliumAdError("AdIdentifier reference lost", 11));
            } else {
                EventBus.getDefault().post(new AdRewardEvent(placement, reward, null));
            }
        }
    };

    public PartnerProxyManager(final BidContext owner) {
        this.owner = owner;
    }

    public void loadBid(Bid bid) {
        BasePartnerProxy proxy = partnerProxies.get(bid.partnerName);

        // Reset so that a bid rejected below keeps a start time of 0; only a real partner load
        // stamps it.
        bid.loadTimePartnerStart = 0;

        // Each rejection below goes through the same listener path as a real load result, so it
        // posts the usual load event.
        if (proxy == null) {
            proxyListener.onPartnerProxyLoadedAd(bid, new HeliumAdError("PartnerController failure, partner proxy is null", 11));
            return;
        }

        // check if ad is supported
        if (!proxy.supportedAdTypes.contains(bid.adIdentifier.type)) {
            proxyListener.onPartnerProxyLoadedAd(bid, new HeliumAdError("PartnerController failure, wrong ad type", 13));
            return;
        }

        if (proxy.isReady()) {
            // When the proxy already holds an ad for this bid, it is reported as loaded with no
            // error and no new load is started.
            if (proxy.readyToShow(bid)) {
                // Bid is already preloaded, nothing to load here
                proxyListener.onPartnerProxyLoadedAd(bid, null);
            } else if (bid.isMediation() && !bid.isPreCachingBid) {
                // Mediated bids that are not pre-caching are never loaded here; they must already
                // be preloaded.
                proxyListener.onPartnerProxyLoadedAd(bid, new HeliumAdError("PartnerController failure, mediated ad was not preloaded", 7));
            } else {
                if (!bid.isPreCachingBid) {
                    // Only non-pre-caching bids get a timeout. With bidTimeoutSeconds at 5,
                    // BidTimeoutTask fires after 5000 ms unless the load callback cancels the
                    // timer first.
                    bid.timeOut.schedule(new BidTimeoutTask(this, bid), bidTimeoutSeconds * 1000);
                }

                // Load ad through the partner proxy
                bid.loadTimePartnerStart = System.currentTimeMillis();
                proxy.load(bid);
            }
        } else {
            proxyListener.onPartnerProxyLoadedAd(
                    bid,
                    new HeliumAdError(
                            "PartnerController failure, partner proxy is not ready",
                            7
                    )
            );
        }
    }

    public String extractPlacementName(String partnerId, String name) {
        BasePartnerProxy proxy = partnerProxies.get(partnerId);
        if (proxy != null) {
            // An unknown partner id yields an empty string rather than null.
            return proxy.extractPartnerPlacementName(name);
        }
        return "";
    }

    public String getPartnerVersion(String partnerName) {
        // Matches on the proxy's own partnerInfo id rather than the map key and skips proxies that
        // are not ready, so a proxy still setting up reports unknown_version.
        for (Map.Entry<String, BasePartnerProxy> proxyEntry : this.partnerProxies.entrySet()) {
            BasePartnerProxy proxy = this.partnerProxies.get(proxyEntry.getKey());
            if (proxy != null && proxy.isReady() && proxy.partnerInfo.partnerId.equals(partnerName)) {
                return proxy.partnerInfo.partnerVersion;
            }
        }

        return "unknown_version";
    }

    public static class SetupTask extends AsyncTask<Void, Void, Void> {

        public final BasePartnerProxy proxy;
        public final Integer gdprStatus;
        public final Boolean ccpaStatus;

        public SetupTask(final BasePartnerProxy proxy, final Integer gdprStatus, final Boolean ccpaStatus) {
            this.proxy = proxy;
            this.gdprStatus = gdprStatus;
            this.ccpaStatus = ccpaStatus;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Proxies that are already ready are skipped, so repeating the task does not set them
            // up again. Consent values are applied before setUp so that the partner starts with
            // them.
            if (proxy != null && ! proxy.isReady()) {
                // Time the setup so its duration can be logged
                proxy.setupTime = System.nanoTime();
                proxy.setGDPR(gdprStatus);
                proxy.setCCPA(ccpaStatus);
                proxy.setUp();
            }
            return null;
        }
    }
}
