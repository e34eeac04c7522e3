package com.chartboost.heliumsdk.ad;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.impl.AdIdentifier;
import com.chartboost.heliumsdk.impl.AdLoadTask;
import com.chartboost.heliumsdk.impl.AdState;
import com.chartboost.heliumsdk.impl.HeliumAdManager;
import com.chartboost.heliumsdk.impl.HeliumLog;

/** A full screen ad for a Helium placement; loads, answers whether it is ready and shows. */
public class HeliumAd {

    /** 0 interstitial, 1 rewarded. */
    public final int adType;
    public final String placementName;

    public HeliumAd(int adType, String placementName) {
        this.adType = adType;
        this.placementName = placementName;
    }

    /** Loads an ad for this placement; the result reaches the listener's didCache. */
    public void load() {
        HeliumAdManager manager = HeliumSdk.getAdManager();
        manager.executor.execute(new AdLoadTask(manager, this));
    }

    public boolean readyToShow() {
        return HeliumSdk.getAdManager().isReadyToShow(this);
    }

    /** Shows the loaded ad through the partner of its active bid; the result reaches didShow. */
    public void show() {
        HeliumAdManager manager = HeliumSdk.getAdManager();
        AdIdentifier identifier = new AdIdentifier(adType, placementName);
        AdState state = manager.adStateStore.getState(identifier);

        // State 3 is loaded
        if (state == null || state.state != 3) {
            HeliumLog.logError("Helium Ad not loaded for " + identifier);
            return;
        }

        // State 4 is show requested
        manager.adStateStore.setState(identifier, 4);
        Bid bid = state.bidPayload.getActiveBid();
        manager.partnerRegistry.partnerProxies.get(bid.partnerName).show(bid);
    }
}
