/*
 * Exercises positions that are delivered lazily. It covers the download cache that compares each
 * new lazy config with what is already cached, and the DelayPositionImp calls from creating a web
 * view to destroying it. It also checks the answers those calls give through
 * DelayPositionStatusListener, and click reporting for areas keyed to a lazy position. Each test
 * starts a local server on port 18080. Only the first test in the JVM initializes the SDK, because
 * its singletons keep their state, so later tests see the positions and cache that earlier ones
 * left behind.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.SdkTesting.await;
import static com.talrinix.sdk.SdkTesting.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrinix.sdk.core.DelayPositionManager;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.core.delaypos.DelayPositionDownloadCache;
import com.talrinix.sdk.core.delaypos.DelayPositionImp;
import com.talrinix.sdk.core.delaypos.DelayPositionStatusManager;
import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;
import com.talrinix.sdk.core.delaypos.LazyConfig;
import com.talrinix.sdk.cwv.H5CustomWebView;
import com.talrinix.sdk.utils.BTUtil;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.helper.ConfigurationHelper;
import com.talrinix.sdk.utils.model.Pos;
import com.talrinix.sdk.web.BTWebView;
import com.talrinix.sdk.web.WvManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.TalrinixServer;

@RunWith(RobolectricTestRunner.class)
public class DelayPositionTest {
    /**
     * The flag is static so it survives across test instances, since JUnit makes a new instance
     * for each test.
     */
    private static boolean sInit;
    private final Application app = RuntimeEnvironment.getApplication();
    private TalrinixServer server;
    /** The listener's answers, "method posId error". */
    private final List<String> answers = new ArrayList<>();
    /**
     * A dynamic proxy implements every listener method the same way: it records the method name
     * and its first two arguments. Tests can then compare the whole sequence of answers as
     * strings.
     */
    private final DelayPositionStatusListener listener = (DelayPositionStatusListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DelayPositionStatusListener.class},
            (proxy, method, args) -> answers.add(method.getName() + " " + args[0] + " " + args[1]));

    /** Starts the server; the SDK is initialized once per JVM (its singletons persist). */
    @Before
    public void setUp() throws Exception {
        TalrinixServer started = new TalrinixServer(18080);
        started.start();
        server = started;
        if (!sInit) {
            assertEquals("ok", SdkTesting.init(app));
            sInit = true;
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a lazy config with one position per id, each keyed "lazy-<id>" with one creative. The
     * creative id is id / 10, so 310 gives 31 and 320 gives 32. The exception is 201, which maps
     * to 21. End card 8 is always added. substring(1) drops the first entry's leading comma, so at
     * least one id is required.
     */
    private static String lazyConfig(int... ids) {
        StringBuilder pos = new StringBuilder();
        for (int id : ids) {
            int crid = id == 201 ? 21 : id / 10;
            pos.append(String.format(",{\"key\":\"lazy-%d\",\"id\":%d,\"crs\":[{\"crid\":%d,\"url\":\"%s\"}]}",
                    id, id, crid, url(crid)));
        }
        return "{\"pos\":[" + pos.substring(1) + "],\"ecs\":[{\"id\":8,\"ver\":1,"
                + "\"urls\":[\"http://127.0.0.1:18080/ec/8/index.html\"]}]}";
    }

    /** The positions' ids in order, "[a, b]". */
    private static String ids(List<Pos> list) {
        // A TreeSet sorts and removes duplicates, so the result does not depend on list order. An
        // empty list gives "[]".
        TreeSet<Integer> ids = new TreeSet<>();
        for (Pos pos : list) {
            ids.add(pos.getId());
        }
        return ids.toString();
    }

    private static String url(int crid) {
        return "http://127.0.0.1:18080/creative/" + crid + ".html";
    }

    private static File cacheFile(int crid) {
        // The cache file is looked up by the creative's URL.
        return Cache.getCacheFile(BTUtil.getApplication(), url(crid), null);
    }

    @Test
    public void updateDownloadsNewKeepsCachedAndDeletesDropped() throws Exception {
        DelayPositionDownloadCache cache = DelayPositionDownloadCache.getInstance();
        // Position 201 and creative 21 are already present from init, so the first update counts
        // them as cached.
        assertTrue(PosManager.getInstance().getPosition(201).getFile().contains("position 201"));
        assertTrue(cacheFile(21).exists());

        // The first update sees 310 and 320 as new: both are listed for download, while 201 is
        // reported as cached.
        LazyConfig first = cache.update(ConfigurationHelper.formatLazyConfig(lazyConfig(201, 310, 320)));
        assertEquals("[310, 320]", ids(first.getCurrentPos()));
        assertEquals("[310, 320]", ids(first.getDownloadPos()));
        assertEquals("[201]", ids(first.getCachedPos()));
        // what InitImp does once the creatives are downloaded
        for (Pos pos : first.getCurrentPos()) {
            assertTrue(cacheFile(pos.getCrid()).createNewFile());
            cache.updateCreative(pos);
            cache.updatePos(pos);
            cache.addCachedPos(pos.getId());
        }
        // The ready message is built from the positions just cached, so it names lazy-320 along
        // with the given event and message.
        String ready = DelayPositionUpdate.buildPosReadyMessage(cache.getLastCachedPos(), "wv.posReady", "new");
        assertTrue(ready, ready.contains("\"event\":\"wv.posReady\",\"message\":\"new\"") && ready.contains("\"key\":\"lazy-320\""));

        // Dropping 320 yields no new positions and lists 320 for deletion. It removes creative
        // file 32 and the key lazy-320, and keeps files 31 and 21 on disk.
        LazyConfig second = cache.update(ConfigurationHelper.formatLazyConfig(lazyConfig(201, 310)));
        assertTrue(second.getCurrentPos().isEmpty());
        assertEquals("[320]", ids(second.getDeletePos()));
        assertEquals("[201, 310]", ids(second.getCachedPos()));
        assertFalse(cacheFile(32).exists());
        assertTrue(cacheFile(31).exists() && cacheFile(21).exists());
        assertEquals(Integer.valueOf(310), cache.getPosId("lazy-310"));
        assertNull(cache.getPosId("lazy-320"));
        String gone = DelayPositionUpdate.buildPosReadyMessage(cache.getLastDeletedPos(), "wv.posReady", "delete");
        assertTrue(gone, gone.contains("\"message\":\"delete\"") && gone.contains("\"id\":320"));

        // 310 dropped and 311 added on its creative: the files stay for 311
        LazyConfig third = cache.update(ConfigurationHelper.formatLazyConfig(lazyConfig(201, 311)));
        // 311 / 10 is 31, the same creative 310 used, so deleting 310 must not remove file 31
        // while 311 still needs it.
        assertEquals("[310]", ids(third.getDeletePos()));
        assertEquals("[201, 311]", ids(third.getCachedPos()));
        assertTrue(cacheFile(31).exists());

        // 311 moves to the cached creative 21: it is reported cached with that creative
        String moved = lazyConfig(201, 311).replace("\"crid\":31,\"url\":\"" + url(31), "\"crid\":21,\"url\":\"" + url(21));
        // The replace swaps 311's creative 31 for the already cached creative 21. Both positions
        // then report as cached, and each one carries creative 21.
        LazyConfig fourth = cache.update(ConfigurationHelper.formatLazyConfig(moved));
        assertEquals("[201, 311]", ids(fourth.getCachedPos()));
        for (Pos pos : fourth.getCachedPos()) {
            assertEquals(21, pos.getCrid());
        }
    }

    @Test
    public void newLoadShowHideCloseDestroy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DelayPositionImp position = new DelayPositionImp(201, listener);
        // Order matters here: load needs a prior newWebview, show needs the page to have posted
        // jsLoaded, and idling the looper lets the posted attach run.
        position.newWebview(activity);
        position.loadWebview();
        BTWebView webView = H5CustomWebView.getInstance().getWebView(201);
        H5CustomWebView.getInstance().getJsBridge(201).postMessage("{\"m\":\"jsLoaded\",\"d\":{}}");
        position.showWebview(activity, new FrameLayout.LayoutParams(100, 100));
        ShadowLooper.idleMainLooper();
        assertTrue(webView.isAttachedToWindow());
        assertEquals(DelayPositionStatusManager.PositionStatus.SHOW, DelayPositionStatusManager.getInstance().get(201));
        awaitReceived(server, "/log", "\"event\":\"pos_impr\"", "\"pid\":201");

        // the page hides it through the bridge
        H5CustomWebView.getInstance().getJsBridge(201).postMessage("{\"m\":\"hideCwv\",\"d\":{}}");
        // A hideCwv sent by the page also produces onHideComplete for the listener, as the final
        // answer list shows.
        assertEquals(View.GONE, webView.getVisibility());
        position.clearWebview();
        position.closeWebview();
        assertNull(webView.getParent());
        // destroyWebview adds no listener answer. It only removes the web view and the manager's
        // entry.
        position.destroyWebview();
        assertNull(H5CustomWebView.getInstance().getWebView(201));
        assertNull(DelayPositionManager.getInstance().get(201));
        assertEquals(Arrays.asList("onNewComplete 201 null", "onLoadComplete 201 null", "onShowComplete 201 null",
                "onHideComplete 201 null", "onClearComplete 201 null", "onCloseComplete 201 null"), answers);
    }

    @Test
    public void callsOnUnknownOrNotLoadedPositionAnswerErrors() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Position 999 is not in the config, so newWebview answers with an error.
        new DelayPositionImp(999, listener).newWebview(activity);
        DelayPositionImp position = new DelayPositionImp(201, listener);
        // The calls are made out of order on purpose. Load before new, hide before any web view
        // exists, and show before jsLoaded each answer an error. The web view stays detached after
        // the failed show.
        position.loadWebview();
        position.hideWebview();
        position.newWebview(activity);
        position.showWebview(activity, new FrameLayout.LayoutParams(100, 100));
        assertNull(H5CustomWebView.getInstance().getWebView(201).getParent());
        position.destroyWebview();
        assertEquals(Arrays.asList("onNewComplete 999 position not found",
                "onLoadComplete 201 position not found, please was called newWebview",
                "onHideComplete 201 webview not found", "onNewComplete 201 null",
                "onShowComplete 201 webview is not loaded"), answers);
    }

    @Test
    public void touchInKeyedAreaReportedAgainstLazyPosition() throws Exception {
        H5CustomWebView cwv = H5CustomWebView.getInstance();
        // Custom web view 901 is loaded with a blank page only to host the bridge and the
        // intercept area.
        cwv.reload(app, 901, 901, "about:blank", null);
        cwv.getJsBridge(901).postMessage("{\"m\":\"addInterceptAreas\",\"d\":{\"rects\":[{\"key\":\"lazy-201\","
                + "\"rect\":{\"left\":0,\"top\":0,\"width\":50,\"height\":50}}]}}");
        // The touch at 10,10 falls inside the 50 by 50 area. It is logged with the area's key
        // lazy-201 as remarks and with pid 201.
        cwv.getWebView(901).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        awaitReceived(server, "/log", "\"event\":\"sdk_pos_click\"", "\"remarks\":\"lazy-201\"", "\"pid\":201");
        // Both the custom view and the manager's entry are removed, so id 901 does not carry over
        // to later tests through the singletons.
        cwv.release(901);
        WvManager.getInstance().removeWebView(901);
    }
}
