/*
 * Runs the Helium SDK under Robolectric against a local HeliumServer. setUp points the SDK's host
 * metadata at that server, starts the SDK and waits until two placements exist. Each test then
 * drives an ad or the placement manager, while Events records the listener callbacks in the order
 * they arrive. Assertions check both that sequence and the JSON bodies the server received on each
 * path. The await helper polls a condition while idling the main looper, so work the SDK posts
 * there can run.
 */
package com.chartboost.heliumsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.chartboost.heliumsdk.HeliumSdk;
import com.chartboost.heliumsdk.impl.AdIdentifier;
import com.chartboost.heliumsdk.impl.HeliumAdManager;
import com.chartboost.heliumsdk.impl.HeliumConfig;
import com.chartboost.heliumsdk.impl.HeliumLog;
import com.chartboost.heliumsdk.impl.PendingRequestTask;
import com.chartboost.heliumsdk.impl.PlacementBid;
import com.chartboost.heliumsdk.impl.PlacementManager;
import com.chartboost.heliumsdk.impl.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.HeliumServer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HeliumAdTest {
    /**
     * The same value is given to the server and to HeliumSdk.start.
     */
    private static final String SIGNATURE = "0123456789abcdef0123456789abcdef";

    private HeliumServer server;
    private HeliumAdManager manager;

    /** Records what an ad tells its listener, in order. */
    private static class Events implements HeliumInterstitialAdListener, HeliumRewardedAdListener {
        /**
         * Callbacks can arrive on SDK threads while the test thread reads them, hence the
         * synchronized list and the volatile fields.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        volatile HeliumAdError cacheError;
        volatile HeliumAdError showError;
        volatile HashMap<String, String> bidInfo;
        volatile String reward;

        @Override
        public void didCache(String placementName, HeliumAdError error) {
            cacheError = error;
            calls.add("didCache");
        }

        @Override
        public void didReceiveWinningBid(String placementName, HashMap<String, String> info) {
            bidInfo = info;
            calls.add("didReceiveWinningBid");
        }

        @Override
        public void didShow(String placementName, HeliumAdError error) {
            showError = error;
            calls.add("didShow");
        }

        @Override
        public void didClose(String placementName, HeliumAdError error) {
            calls.add("didClose");
        }

        @Override
        public void didReceiveReward(String placementName, String rewardName) {
            reward = rewardName;
            calls.add("didReceiveReward");
        }

        int count(String call) {
            // Copying first makes the read a single synchronized toArray, since iterating a
            // synchronized list is not itself synchronized.
            return Collections.frequency(new ArrayList<>(calls), call);
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port actually used is read back with getPort, because 0 is passed here.
        server = new HeliumServer(0, SIGNATURE);
        server.start();
        // The host metadata must be in place before HeliumSdk.start reads it, so this step
        // precedes the start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("com.chartboost.heliumsdk.HOST", "http://127.0.0.1:" + server.getPort());

        // One-element arrays let the start callback lambda hand its result back to this method.
        final Error[] started = new Error[1];
        final boolean[] done = new boolean[1];
        HeliumSdk.start(app, "surprise", SIGNATURE, error -> {
            started[0] = error;
            done[0] = true;
        });
        // Event logs go to a server outside this machine: keep them here
        HeliumLog.dispatcher = new TaskExecutor(command -> { });
        await(() -> done[0]);
        assertNull(started[0]);
        manager = HeliumSdk.getAdManager();
        // The SDK is usable only after the server's config has produced both surprise placements.
        await(() -> manager.bidManager.placements.size() == 2);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault is process-wide, so without unregistering, this test's manager would
        // keep receiving events in later tests.
        EventBus.getDefault().unregister(manager);
        EventBus.getDefault().unregister(manager.bidManager);
        server.stop();
    }

    /** Waits for a condition, running the main looper meanwhile (the auction gets the user agent there). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 500 rounds of 20 ms, about ten seconds plus looper time, before giving
        // up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test with "timed out" rather
        // than returning silently.
        assertTrue("timed out", condition.getAsBoolean());
    }

    private List<StubServer.Received> requests(String path) {
        List<StubServer.Received> found = new ArrayList<>();
        for (StubServer.Received request : server.getReceived()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private JSONObject awaitRequest(final String path) throws Exception {
        await(() -> !requests(path).isEmpty());
        // Only the first request received on the path is parsed, and later ones are ignored.
        return new JSONObject(requests(path).get(0).body);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        final Events events = new Events();
        HeliumInterstitialAd ad = new HeliumInterstitialAd("surprise_interstitial", events);

        ad.load();
        await(() -> events.count("didCache") == 1);

        // The winning bid is reported before didCache, and nothing else is called during a load.
        assertEquals(Arrays.asList("didReceiveWinningBid", "didCache"), events.calls);
        assertNull(events.cacheError);
        assertEquals("auction-interstitial-1", events.bidInfo.get("auction-id"));
        assertEquals("chartboost", events.bidInfo.get("partner-id"));
        assertTrue(ad.readyToShow());
        // The first ad_state report for a fresh load carries the state "new".
        assertEquals("new", awaitRequest("/v1/ad_state").getString("state"));
        JSONObject auction = awaitRequest("/v1/auctions/surprise_interstitial");
        assertEquals("interstitial", auction.getString("ad_type"));
        assertEquals("chartboost", auction.getJSONArray("partners").getJSONObject(0).getString("partner_id"));
        JSONObject device = auction.getJSONObject("device");
        assertTrue(device.has("connection_type") && device.has("w") && device.has("h") && device.has("ua"));
        // no WebView provider class here: the user agent falls back to empty
        assertEquals("", device.getString("ua"));
        // The pre-cached line item is reported with its batch
        JSONObject lineItem = awaitRequest("/v1/batch").getJSONArray("line_items").getJSONObject(0);
        assertEquals("li-interstitial-1", lineItem.getString("line_item_id"));
        assertTrue(lineItem.getBoolean("pre_cached"));
        assertEquals("auction-interstitial-1", awaitRequest("/v1/win").getString("auction_id"));

        ad.show();

        // show runs its callbacks synchronously, so didShow and didClose are already recorded
        // without awaiting.
        assertEquals(Arrays.asList("didReceiveWinningBid", "didCache", "didShow", "didClose"), events.calls);
        assertNull(events.showError);
        assertEquals(1, (int) manager.interstitialCount);
        // Once the ad closes, its placement's state entry is removed and the ad is no longer
        // ready.
        assertNull(manager.adStateStore.getState(new AdIdentifier(0, "surprise_interstitial")));
        assertFalse(ad.readyToShow());
        assertEquals("auction-interstitial-1", awaitRequest("/v1/show").getString("auction_id"));
    }

    @Test
    public void rewardedAdRewardsTheHighestBid() throws Exception {
        final Events events = new Events();
        HeliumRewardedAd ad = new HeliumRewardedAd("surprise_rewarded", events);

        ad.load();
        await(() -> events.count("didCache") == 1);
        assertNull(events.cacheError);
        // The auction's bids are ranked by price: the programmatic 2.5 bid wins over the 0.5 one
        assertEquals("2.5", events.bidInfo.get("price"));

        ad.show();

        // For a rewarded ad, didReceiveReward falls between didShow and didClose.
        assertEquals(Arrays.asList("didReceiveWinningBid", "didCache", "didShow", "didReceiveReward", "didClose"), events.calls);
        assertEquals("reward", events.reward);
        assertEquals(1, (int) manager.rewardedCount);
        assertEquals("auction-rewarded-1", awaitRequest("/v1/reward").getString("auction_id"));
    }

    @Test
    public void secondLoadOfLoadedPlacementAnswersCode11() throws Exception {
        final Events events = new Events();
        HeliumInterstitialAd ad = new HeliumInterstitialAd("surprise_interstitial", events);
        ad.load();
        await(() -> events.count("didCache") == 1);

        // A second load while the ad is still cached answers through didCache again, this time
        // with error code 11.
        ad.load();
        await(() -> events.count("didCache") == 2);

        assertEquals(11, events.cacheError.getCode());
        assertEquals(1, events.count("didReceiveWinningBid"));
        // That second load starts no new auction: the server saw exactly one auction request, and
        // the ad stays ready.
        assertEquals(1, requests("/v1/auctions/surprise_interstitial").size());
        assertTrue(ad.readyToShow());
    }

    @Test
    public void failedAuctionReachesDidCache() throws Exception {
        final Events events = new Events();
        // The server holds no auction for this placement: it answers 404
        HeliumInterstitialAd ad = new HeliumInterstitialAd("surprise_unknown", events);

        ad.load();
        await(() -> events.count("didCache") == 1);

        assertEquals(Collections.singletonList("didCache"), events.calls);
        // A failed auction surfaces as error code 7, with the HTTP status in its message.
        assertEquals(7, events.cacheError.getCode());
        assertTrue(events.cacheError.getMessage().startsWith("Auction failed: HTTP status 404"));
        // The placement is new again, so it can be loaded anew
        assertEquals(0, manager.adStateStore.getState(new AdIdentifier(0, "surprise_unknown")).state);
        assertFalse(ad.readyToShow());
    }

    @Test
    public void preCacheBatchExpiresAfterItsTimeout() throws Exception {
        // The batch timeout is set to 1, and the test expects the batch to end no sooner than 1000
        // ms after it starts.
        HeliumConfig.nonProgBatchTimeout = 1;
        AdIdentifier placement = new AdIdentifier(0, "surprise_interstitial");
        // A line item whose partner never answers
        PlacementBid bid = new PlacementBid(placement, "chartboost", "cb_silent", "li-silent", 1, 1);
        final List<AdIdentifier> finished = Collections.synchronizedList(new ArrayList<AdIdentifier>());
        PlacementManager placementManager = manager.bidManager;
        // The batch is an inner class of PlacementManager, so it is built through that instance.
        // finished::add records the placement when the batch ends.
        PlacementManager.PlacementBatch batch = placementManager.new PlacementBatch(placement, new ArrayList<>(Arrays.asList(bid)), finished::add);
        // The batch is registered so the timeout path has an entry to remove, which is checked
        // further down.
        placementManager.batches.put(placement, batch);
        long start = System.currentTimeMillis();

        // run returns before the batch ends, as the empty check after it shows: the timeout fires
        // later on another thread.
        new PendingRequestTask(placementManager, batch).run();
        assertTrue(finished.isEmpty());
        await(() -> !finished.isEmpty());

        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals(placement, finished.get(0));
        // The timed-out bid gets error code 7, and its line item is reported as not pre-cached
        // with that same code.
        assertEquals(7, bid.error.getCode());
        assertFalse(placementManager.batches.containsKey(placement));
        JSONObject lineItem = awaitRequest("/v1/batch").getJSONArray("line_items").getJSONObject(0);
        assertEquals("li-silent", lineItem.getString("line_item_id"));
        assertFalse(lineItem.getBoolean("pre_cached"));
        assertEquals(7, lineItem.getInt("error_code"));
    }
}
