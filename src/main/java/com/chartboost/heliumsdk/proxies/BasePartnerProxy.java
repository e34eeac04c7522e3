package com.chartboost.heliumsdk.proxies;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.domain.Bid;
import com.chartboost.heliumsdk.impl.AdIdentifier;
import com.chartboost.heliumsdk.impl.PartnerInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the partner adapters: sets up a partner's SDK, loads and shows its ads and reports
 * each result to its listener.
 */
public abstract class BasePartnerProxy {

    /** Told the results of a partner proxy; a null error means success. */
    public interface PartnerProxyListener {
        void onPartnerProxySetupComplete(PartnerInfo partnerInfo, HeliumAdError error);

        void onPartnerProxyLoadedAd(Bid bid, HeliumAdError error);

        void onPartnerProxyShowedAd(AdIdentifier adIdentifier, HeliumAdError error);

        void onPartnerProxyClickedAd(AdIdentifier adIdentifier, HeliumAdError error);

        void onPartnerProxyClosedAd(AdIdentifier adIdentifier, HeliumAdError error);

        void onPartnerProxyRewarded(AdIdentifier adIdentifier, String reward, HeliumAdError error);
    }

    /** Nano time the setup started, then its duration. */
    public long setupTime;

    /** 0 not set up, 1 setting up, 2 ready, 3 setup failed. */
    public int state;

    /** Ad types the partner can load: 0 interstitial, 1 rewarded. */
    public final Set<Integer> supportedAdTypes = new HashSet<>();

    public final PartnerInfo partnerInfo;

    public final PartnerProxyListener listener;

    public BasePartnerProxy(PartnerInfo partnerInfo, PartnerProxyListener listener) {
        this.partnerInfo = partnerInfo;
        this.listener = listener;
    }

    public boolean isReady() {
        return state == 2;
    }

    /** The partner's placement name for a Helium placement name. */
    public String extractPartnerPlacementName(String placementName) {
        return partnerInfo.placementMappings.get(placementName);
    }

    public abstract void setGDPR(Integer gdprStatus);

    public abstract void setCCPA(Boolean ccpaStatus);

    public abstract void setUp();

    public abstract void load(Bid bid);

    public abstract boolean readyToShow(Bid bid);

    public abstract void show(Bid bid);
}
