// Stand-in for the Helium partner adapter of the Chartboost ad network (the config's partner "chartboost"):
// a plain ad network whose setup, load and show complete at once and are reported through PartnerProxyListener.
package com.chartboost.heliumsdk.proxies;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.impl.PartnerInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ChartboostProxy extends BasePartnerProxy {

    /** Partner placements holding a loaded ad. */
    private final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

    public ChartboostProxy(PartnerInfo partnerInfo, PartnerProxyListener listener) {
        super(partnerInfo, listener);
        supportedAdTypes.add(0);
        supportedAdTypes.add(1);
    }

    @Override
    public void setGDPR(Integer gdprStatus) {
    }

    @Override
    public void setCCPA(Boolean ccpaStatus) {
    }

    @Override
    public void setUp() {
        state = 1;
        partnerInfo.partnerVersion = "1.0.0";
        state = 2;
        listener.onPartnerProxySetupComplete(partnerInfo, null);
    }

    @Override
    public void load(Bid bid) {
        loaded.add(bid.partnerPlacementName);
        listener.onPartnerProxyLoadedAd(bid, null);
    }

    @Override
    public boolean readyToShow(Bid bid) {
        return loaded.contains(bid.partnerPlacementName);
    }

    /** Shows the ad, rewards a rewarded one and closes it; without a loaded ad the show fails. */
    @Override
    public void show(Bid bid) {
        if (!loaded.remove(bid.partnerPlacementName)) {
            listener.onPartnerProxyShowedAd(bid.adIdentifier, new HeliumAdError("No ad loaded for " + bid.partnerPlacementName, 7));
            return;
        }
        listener.onPartnerProxyShowedAd(bid.adIdentifier, null);
        if (bid.adIdentifier.type == 1) {
            listener.onPartnerProxyRewarded(bid.adIdentifier, "reward", null);
        }
        listener.onPartnerProxyClosedAd(bid.adIdentifier, null);
    }
}
