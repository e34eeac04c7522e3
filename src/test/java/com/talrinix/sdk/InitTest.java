/*
 * Runs SDK initialization against a local server on port 18080 and checks what it leaves behind.
 * That includes positions with their creatives, unpacked end cards, the config request, reports
 * posted to the log endpoint and device tokens posted to the token endpoint. Each test starts its
 * own server, which tearDown stops. Several tests call init more than once to check what a
 * repeated start keeps and what it fetches again.
 */
package com.talrinix.sdk;

import static com.talrinix.sdk.SdkTesting.await;
import static com.talrinix.sdk.SdkTesting.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrinix.sdk.core.AssetsManager;
import com.talrinix.sdk.core.BTManager;
import com.talrinix.sdk.core.InitImp;
import com.talrinix.sdk.core.PosManager;
import com.talrinix.sdk.utils.cache.Cache;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.helper.LrHelper;
import com.talrinix.sdk.utils.model.Pos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.TalrinixServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TalrinixServer server;

    /** The init callback's answer: "ok" or the error. */
    private final String[] result = new String[1];
    /**
     * The callback writes into a one-element array, which the test thread then reads through
     * await.
     */
    private final BTInitCallback callback = new BTInitCallback() {
        @Override
        public void onSuccess() {
            result[0] = "ok";
        }

        @Override
        public void onError(String error) {
            result[0] = error;
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(File dataDir) throws Exception {
        // With a data directory the server answers from it, so an empty temporary directory gives
        // a 404 for the config.
        TalrinixServer started = dataDir == null ? new TalrinixServer(18080) : new TalrinixServer(18080, dataDir);
        started.start();
        server = started;
    }

    @Test
    public void initLoadsConfigCreativesAndEndCards() throws Exception {
        startServer(null);
        // A language set before init is sent in the config request body.
        BTManager.setAppLanguage("de");
        assertEquals("ok", SdkTesting.init(app));
        assertTrue(InitImp.isInit());
        awaitReceived(server, "/config", "\"lang\":\"de\"");

        Pos html = PosManager.getInstance().getPosition(101);
        // An HTML position keeps its page content in its file value. The page is also cached under
        // its URL.
        assertTrue(html.getFile().contains("position 101"));
        assertTrue(Cache.getCacheFile(app, html.getUrl(), null).exists());
        Pos zip = PosManager.getInstance().getPosition(102);
        assertEquals("application/zip", zip.getMimeType());
        // A zip position's file value has a 7-character prefix before the path on disk. The prefix
        // is dropped here to check that the file exists.
        assertTrue(new File(zip.getFile().substring(7)).exists());
        assertNotNull(PosManager.getInstance().getPosition(201));

        // End card 7 is unpacked under the app's files directory, in a folder named after its id.
        File ec = new File(app.getFilesDir(), "talrinix/7/index.html");
        assertTrue(new String(Files.readAllBytes(ec.toPath())).contains("end card 7"));
        assertTrue(AssetsManager.getInstance().isEndCardReady(7, new String[1]));
    }

    @Test
    public void initReportsServerError() throws Exception {
        startServer(Files.createTempDirectory("talrinix-empty").toFile());
        String error = SdkTesting.init(app);
        // The failure text carries the HTTP status, and the SDK is left uninitialized.
        assertTrue(error, error.contains("404"));
        assertFalse(InitImp.isInit());
    }

    @Test
    public void tokenHeldBeforeInitAndPostedAfter() throws Exception {
        startServer(null);
        result[0] = null;
        // init returns before the config is loaded, so the token set next arrives while the SDK is
        // not yet initialized. It is held and posted once init succeeds.
        BTManager.init(app, "surprise", callback);
        assertFalse(InitImp.isInit());
        BTManager.setDeviceToken("held-token");
        await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        awaitReceived(server, "/pt", "held-token");

        // Once the SDK is initialized, a new token is posted straight away.
        BTManager.setDeviceToken("later-token");
        awaitReceived(server, "/pt", "later-token");
    }

    @Test
    public void reportReachesLogUrl() throws Exception {
        startServer(null);
        assertEquals("ok", SdkTesting.init(app));
        LrHelper.report(PosManager.getInstance().getPosition(102), new JSONObject().put("event", "pos_click"));
        // report adds the position's id, its creative 12 and its end card 7 to the event before
        // posting it.
        awaitReceived(server, "/log", "pos_click", "\"pid\":102", "\"crid\":12", "\"ecid\":7");
    }

    @Test
    public void endCardsRestoredOrReportedMissing() throws Exception {
        startServer(null);
        assertEquals("ok", SdkTesting.init(app));
        // second start: end card 7 is on disk, kept and not downloaded again
        assertEquals("ok", SdkTesting.init(app));
        assertTrue(AssetsManager.getInstance().getLocalEc().containsKey(7));

        // third start, as after a restart (no config in memory), after its files are gone: reported missing and
        // downloaded again
        assertTrue(AssetsManager.getInstance().clearFiles(app));
        // Clearing the files and the in-memory config makes the next init act like a start after a
        // restart whose end-card files were lost.
        DataCache.getInstance().setToMem("Config", null);
        assertFalse(AssetsManager.getInstance().isEndCardReady(7, new String[1]));
        // This init logs ec_res_not_found for 7, drops it from the local map, and downloads it
        // again so it becomes ready.
        assertEquals("ok", SdkTesting.init(app));
        awaitReceived(server, "/log", "ec_res_not_found", "\"ecid\":7");
        assertFalse(AssetsManager.getInstance().getLocalEc().containsKey(7));
        assertTrue(AssetsManager.getInstance().isEndCardReady(7, new String[1]));

        // a new version at the same URL is fetched again
        server.stop();
        // The overriding server changes only two things: the config's version from 1 to 2, and the
        // end card page. For every other path, answer returns the data unchanged.
        server = new TalrinixServer(18080) {
            @Override
            protected byte[] answer(String path, byte[] data) {
                String text = path.equals("/config") ? new String(data, StandardCharsets.UTF_8).replace("\"ver\": 1",
                        "\"ver\": 2") : path.equals("/ec/7/index.html") ? "end card 7, ver 2" : null;
                return text == null ? data : text.getBytes(StandardCharsets.UTF_8);
            }
        };
        server.start();
        // The higher version makes init fetch the end card again at the same URL, replacing the
        // file on disk.
        assertEquals("ok", SdkTesting.init(app));
        File ec = new File(app.getFilesDir(), "talrinix/7/index.html");
        assertEquals("end card 7, ver 2", new String(Files.readAllBytes(ec.toPath()), StandardCharsets.UTF_8));
    }
}
