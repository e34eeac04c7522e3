package com.chartboost.heliumsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.chartboost.heliumsdk.ad.HeliumAdError;
import com.chartboost.heliumsdk.impl.AdIdentifier;
import com.chartboost.heliumsdk.impl.EventLogRequest;
import com.chartboost.heliumsdk.impl.HeliumAdManager;
import com.chartboost.heliumsdk.impl.HeliumConfig;
import com.chartboost.heliumsdk.impl.HeliumLog;
import com.chartboost.heliumsdk.impl.PartnerProxyManager;
import com.chartboost.heliumsdk.impl.PlacementBid;
import com.chartboost.heliumsdk.impl.PlacementManager;
import com.chartboost.heliumsdk.impl.PlacementRequest;
import com.chartboost.heliumsdk.impl.PlacementResponseHandler;
import com.chartboost.heliumsdk.impl.TaskExecutor;
import com.chartboost.heliumsdk.proxies.BasePartnerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.HeliumServer;

@RunWith(RobolectricTestRunner.class)
public class HeliumSdkTest {
    /**
     * The server encrypts its config with this signature, so a start given the same one can read
     * it.
     */
    private static final String SIGNATURE = "0123456789abcdef0123456789abcdef";

    private Application app;
    private HeliumServer server;

    /** Answers the start's listener once. */
    private static class StartResult implements HeliumSdk.HeliumSdkListener {
        /**
         * Counted down once; await gives the listener up to 10 seconds.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on an SDK thread and read after the latch, which makes the write visible.
         */
        Error error;

        @Override
        public void didInitialize(Error error) {
            this.error = error;
            done.countDown();
        }

        Error await() throws InterruptedException {
            assertTrue("start not finished", done.await(10, TimeUnit.SECONDS));
            return error;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // HeliumConfig is static, so an error left by an earlier test is cleared.
        HeliumConfig.configError = null;
        // Port 0 lets the server take a free port, read back with getPort.
        server = new HeliumServer(0, SIGNATURE);
        server.start();
        // Point the manifest's Helium host at this test's server
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.chartboost.heliumsdk.HOST", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startWithEncryptedConfigSetsUpPartners() throws Exception {
        StartResult result = new StartResult();
        HeliumSdk.start(app, "surprise", SIGNATURE, result);

        assertNull(result.await());
        HeliumAdManager manager = HeliumSdk.getAdManager();
        BasePartnerProxy chartboost = manager.partnerRegistry.partnerProxies.get("chartboost");
        assertTrue(chartboost.isReady());
        assertEquals("cb_rewarded", chartboost.extractPartnerPlacementName("surprise_rewarded"));
        // 20 is the test config's cacheTimeout, copied over by setUpPartners.
        assertEquals(20, PartnerProxyManager.bidTimeoutSeconds);
        assertEquals("GET", server.getReceived().get(0).method);
        assertEquals("/v1/config/surprise", server.getReceived().get(0).path);
        // The config is saved under the same name as its preferences file, with a partners_hash.
        String saved = app.getSharedPreferences("HELIUM_CONFIG_IDENTIFIER", Context.MODE_PRIVATE)
                .getString("HELIUM_CONFIG_IDENTIFIER", null);
        assertTrue(new JSONObject(saved).has("partners_hash"));
    }

    @Test
    public void configEncryptedWithAnotherSignatureFailsTheStart() throws Exception {
        StartResult result = new StartResult();
        // Another signature: the config can't be read and no partner is set up.
        HeliumSdk.start(app, "surprise", "ffffffffffffffffffffffffffffffff", result);

        assertEquals("Invalid Config Response", result.await().getMessage());
        assertTrue(HeliumSdk.getAdManager().partnerRegistry.partnerProxies.isEmpty());
    }

    @Test
    public void failedConfigFetchFailsTheStart() throws Exception {
        StartResult result = new StartResult();
        // The server knows no app by this id and answers 404.
        HeliumSdk.start(app, "unknown-app", SIGNATURE, result);

        assertTrue(result.await().getMessage().startsWith("Config failure: HTTP status 404"));

        // a manifest without meta-data: no host, and the listener is still told
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        StartResult noHost = new StartResult();
        HeliumSdk.start(app, "surprise", SIGNATURE, noHost);
        // Only checks that the listener is called; its error is not examined.
        noHost.await();
    }

    @Test
    public void startWithoutChartboostTimesOut() throws Exception {
        StartResult result = new StartResult();
        HeliumSdk.start(app, "no-chartboost", SIGNATURE, result);

        // The config's admob partner has no adapter here, and only Chartboost's setup finishes the start
        assertEquals("Helium start timed out", result.await().getMessage());
        assertTrue(HeliumSdk.getAdManager().partnerRegistry.partnerProxies.isEmpty());
    }

    @Test
    public void placementsParsedAndSavedOnesUsedAfterFailedFetch() throws Exception {
        StartResult result = new StartResult();
        HeliumSdk.start(app, "surprise", SIGNATURE, result);
        assertNull(result.await());
        HeliumAdManager manager = HeliumSdk.getAdManager();
        // Placements arrive on the dispatcher after the start; polls up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && manager.bidManager.placements.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertPlacements(manager.bidManager);
        assertEquals("surprise-company", HeliumConfig.companyId);

        // The server is gone: a new fetch fails and the saved placements are used
        server.stop();
        server = null;
        // A new manager holds no placements, so any it ends with come from the saved ones.
        PlacementManager fresh = new PlacementManager(app, manager.dispatcher, manager.partnerRegistry);
        // run on this thread, so the fetch has finished when it returns.
        manager.dispatcher.new TaskRunnable(new PlacementRequest(new PlacementResponseHandler(fresh))).run();
        assertPlacements(fresh);
    }

    // The server's native placement, between the two, is skipped
    private static void assertPlacements(PlacementManager placementManager) {
        assertEquals(2, placementManager.placements.size());
        PlacementBid interstitial = placementManager.placements.get(0);
        assertEquals(new AdIdentifier(0, "surprise_interstitial"), interstitial.adIdentifier);
        assertEquals("chartboost", interstitial.partnerName);
        assertEquals("cb_interstitial", interstitial.partnerPlacementName);
        assertEquals("li-interstitial-1", interstitial.lineItemId);
        assertEquals(new AdIdentifier(1, "surprise_rewarded"), placementManager.placements.get(1).adIdentifier);
    }

    @Test
    public void reportEventSendsEventLogRequest() throws Exception {
        List<Runnable> sent = new ArrayList<>();
        // Queued runnables are kept rather than run, so the request can be inspected without the
        // network.
        HeliumLog.dispatcher = new TaskExecutor(sent::add);
        // This logging level is read back from the log body.
        HeliumConfig.parseConfig("{\"logging_level\": 2}");

        HeliumLog.reportEvent("auction-1", "e", "load_ad", "chartboost", "1.0.0", new HeliumAdError("Bid load timed out", 7));

        EventLogRequest request = (EventLogRequest) ((TaskExecutor.TaskRunnable) sent.get(0)).request;
        assertEquals("POST", request.method);
        assertEquals(EventLogRequest.LOG_URL, request.url);
        // The body is built only by send, so it is called here.
        request.send();
        assertEquals("auction-1", request.body.getString("auction_id"));
        assertNotNull(request.body.get("timestamp"));
        JSONObject log = request.body.getJSONObject("log");
        assertEquals("e", log.getString("source"));
        assertEquals("load_ad", log.getString("action"));
        assertEquals("chartboost", log.getString("partner"));
        assertEquals("1.0.0", log.getString("partner_version"));
        assertEquals(7, log.getInt("error_code"));
        assertEquals("Bid load timed out", log.getString("error_message"));
        assertEquals(HeliumSdk.getVersion(), log.getString("helium_version"));
        assertEquals(2, log.getInt("logging_level"));
    }
}
