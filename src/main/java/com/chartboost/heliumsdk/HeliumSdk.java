package com.chartboost.heliumsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.impl.AdRepository;
import com.chartboost.heliumsdk.impl.AuctionManager;
import com.chartboost.heliumsdk.impl.BidContext;
import com.chartboost.heliumsdk.impl.ConfigCallback;
import com.chartboost.heliumsdk.impl.ConfigRequest;
import com.chartboost.heliumsdk.impl.ConfigResponseHandler;
import com.chartboost.heliumsdk.impl.HeliumAdManager;
import com.chartboost.heliumsdk.impl.HeliumConfig;
import com.chartboost.heliumsdk.impl.HeliumLog;
import com.chartboost.heliumsdk.impl.PartnerInfo;
import com.chartboost.heliumsdk.impl.PartnerProxyManager;
import com.chartboost.heliumsdk.impl.PlacementManager;
import com.chartboost.heliumsdk.impl.PlacementRequest;
import com.chartboost.heliumsdk.impl.PlacementResponseHandler;
import com.chartboost.heliumsdk.impl.SetupCompleteEvent;
import com.chartboost.heliumsdk.impl.TaskExecutor;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/** The Helium SDK: its start and the settings the SDK runs with. */
public class HeliumSdk {

    /** Told once the start has finished. */
    public interface HeliumSdkListener {
        /** @param error null when the start succeeded */
        void didInitialize(Error error);
    }

    /**
     * Version string the SDK reports; event logs carry it as helium_version.
     */
    private static final String VERSION = "2.0.0";

    /**
     * Set by start and read by the whole SDK; each new start overwrites them.
     */
    private static Context context;
    private static String appId;
    private static String appSignature;
    private static String host;
    private static HeliumAdManager adManager;

    /** The listener of one start, subscribed to its SetupCompleteEvent. */
    private final HeliumSdkListener listener;

    private HeliumSdk(HeliumSdkListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the SDK: fetches the config, sets up the partners it names and fetches the placements.
     * The listener is told on a background thread when the Chartboost partner is set up, or the error
     * (failed or invalid config, missing app signature, setup not done within the config's start timeout).
     */
    public static void start(Context context, String appId, String appSignature, HeliumSdkListener listener) {
        // Only the application context is kept, so a static field never holds on to an activity.
        HeliumSdk.context = context.getApplicationContext();
        HeliumSdk.appId = appId;
        HeliumSdk.appSignature = appSignature;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // A manifest without meta-data leaves the host null; the start still reaches its
            // listener through the failed config fetch.
            host = metaData != null ? metaData.getString("com.chartboost.heliumsdk.HOST") : null;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged and the start goes on.
            HeliumLog.logError("Helium host setting not found: " + e.getMessage());
        }

        // Two threads run the config, placement and log requests; HeliumLog sends its event
        // reports through the same dispatcher.
        final TaskExecutor dispatcher = new TaskExecutor(Executors.newFixedThreadPool(2));
        HeliumLog.dispatcher = dispatcher;
        BidContext bidContext = new BidContext();
        // One BidContext and one PartnerProxyManager are shared by placements, auctions and the ad
        // manager, so all see the same partner adapters.
        final PartnerProxyManager partnerProxyManager = new PartnerProxyManager(bidContext);
        final PlacementManager placementManager = new PlacementManager(HeliumSdk.context, dispatcher, partnerProxyManager);
        AuctionManager auctionManager = new AuctionManager(partnerProxyManager, bidContext, dispatcher);
        adManager = new HeliumAdManager(new AdRepository(), partnerProxyManager, auctionManager, dispatcher, placementManager);

        final HeliumSdk start = new HeliumSdk(listener);
        // Registered before the config request is queued, so no SetupCompleteEvent can be posted
        // before it listens.
        EventBus.getDefault().register(start);

        ConfigCallback callback = new ConfigCallback(HeliumSdk.context.getSharedPreferences("HELIUM_CONFIG_IDENTIFIER", Context.MODE_PRIVATE)) {
            @Override
            public void onComplete(Error error) {
                // A config error ends the start at once, with no partner set up and no placement
                // fetched.
                if (error != null) {
                    start.finish(error);
                    return;
                }
                // Partners are created before the placement request is queued; the placements then
                // arrive while partner setup is still going on.
                setUpPartners(partnerProxyManager);
                dispatcher.executor.execute(dispatcher.new TaskRunnable(new PlacementRequest(new PlacementResponseHandler(placementManager))));
            }
        };
        dispatcher.executor.execute(dispatcher.new TaskRunnable(new ConfigRequest(new ConfigResponseHandler(callback))));
    }

    /** Creates the adapter of each partner the config names and sets each up. */
    private static void setUpPartners(PartnerProxyManager manager) {
        // Partner bids use the config's cacheTimeout, in seconds.
        PartnerProxyManager.bidTimeoutSeconds = HeliumConfig.cacheTimeout;
        for (PartnerInfo partnerInfo : HeliumConfig.partners) {
            // A partner's adapter is com.chartboost.heliumsdk.proxies.<display name>Proxy
            try {
                Class<?> adapter = Class.forName("com.chartboost.heliumsdk.proxies." + partnerInfo.displayName + "Proxy");
                BasePartnerProxy proxy = (BasePartnerProxy) adapter
                        .getConstructor(PartnerInfo.class, BasePartnerProxy.PartnerProxyListener.class)
                        .newInstance(partnerInfo, manager.proxyListener);
                manager.partnerProxies.put(partnerInfo.partnerId, proxy);
            } catch (ReflectiveOperationException e) {
                // A partner without a loadable adapter is left out of partnerProxies, so the other
                // partners still start.
                HeliumLog.logError("No adapter for partner " + partnerInfo.partnerId);
            }
        }

        // Armed before any setup runs; e.g. a startTimeout of 5 posts the timed-out event, code 7,
        // after 5000 ms.
        manager.setupTimer = new Timer();
        manager.setupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post(new SetupCompleteEvent(new HeliumAdError("Helium start timed out", 7), null, false));
            }
        }, HeliumConfig.startTimeout * 1000L);

        // Each adapter's setup starts only once the timer is armed.
        for (BasePartnerProxy proxy : manager.partnerProxies.values()) {
            new PartnerProxyManager.SetupTask(proxy, null, null).execute();
        }
    }

    private void finish(Error error) {
        // Unregistering first means a later event, such as the timer firing after setup, never
        // tells the listener again.
        EventBus.getDefault().unregister(this);
        listener.didInitialize(error);
    }

    @Subscribe
    public void onSetupComplete(SetupCompleteEvent event) {
        // The first SetupCompleteEvent ends the start; its HeliumAdError becomes a plain Error
        // with the same message.
        finish(event.error == null ? null : new Error(event.error.getMessage()));
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppSignature() {
        return appSignature;
    }

    public static String getVersion() {
        return VERSION;
    }

    /** 1 in test mode, where ad shows are not reported; nothing turns it on. */
    public static int getTestMode() {
        return 0;
    }

    /** The Helium server, the manifest's com.chartboost.heliumsdk.HOST. */
    public static String getHost() {
        return host;
    }

    /** The ad manager, null before the start. */
    public static HeliumAdManager getAdManager() {
        return adManager;
    }
}
