/*
 * Starts the app under Robolectric with a TalrinixServer on port 18080 and a HeliumServer on port
 * 18081. It waits until MainActivity has logged two messages or 30 seconds have passed. It then
 * returns those log messages, the Talrinix positions from the cached config, and the Helium
 * partner ids. MainActivityTest asserts on this list, while the start test here only prints it.
 */
package com.melvirex.surprise;

import com.chartboost.heliumsdk.HeliumSdk;
import com.talrinix.sdk.utils.cache.DataCache;
import com.talrinix.sdk.utils.model.Config;
import com.talrinix.sdk.utils.model.Pos;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import server.HeliumServer;
import server.TalrinixServer;

/**
 * Starts the app here: the stand-in servers on the manifest's loopback ports, then MainActivity in Robolectric,
 * until both SDKs have answered. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the app and returns what the SDKs answered. */
    static List<String> launch() throws Exception {
        TalrinixServer talrinix = new TalrinixServer(18080);
        HeliumServer helium = new HeliumServer(18081, "0123456789abcdef0123456789abcdef");
        talrinix.start();
        helium.start();
        List<String> answers = new ArrayList<>();
        try {
            // setup drives the activity through create, start and resume, which begins both SDKs'
            // initialization.
            Robolectric.buildActivity(MainActivity.class).setup();
            long end = System.currentTimeMillis() + 30000;
            // Idling the main looper lets the SDK callbacks posted there run and log. After a
            // timeout, fewer than two messages may be collected.
            while (ShadowLog.getLogsForTag("MainActivity").size() < 2 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
                answers.add(item.msg);
            }
            // The config is null when Talrinix never cached it, and then no position lines are
            // added.
            Config config = DataCache.getInstance().getFromMem("Config", Config.class);
            if (config != null) {
                for (Pos pos : config.getPos()) {
                    answers.add("talrinix position " + pos.getId() + " type " + pos.getType());
                }
            }
            if (HeliumSdk.getAdManager() != null) {
                answers.add("helium partners " + HeliumSdk.getAdManager().partnerRegistry.partnerProxies.keySet());
            }
        } finally {
            talrinix.stop();
            helium.stop();
        }
        return answers;
    }

    @Test
    public void start() throws Exception {
        for (String answer : launch()) {
            System.out.println(answer);
        }
    }
}
