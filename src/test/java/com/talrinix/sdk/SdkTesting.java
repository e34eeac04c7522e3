package com.talrinix.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrinix.sdk.core.BTManager;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import server.TalrinixServer;

/** What the talrinix tests share: waiting on the main looper, the SDK's init, the server's requests. */
final class SdkTesting {

    private SdkTesting() {
    }

    /** Idles the main looper (the SDK calls back there) until done, at most 10 s. */
    static void await(BooleanSupplier done) throws Exception {
        // 500 rounds of 20 ms make the 10 s. The sleep gives the server's threads time to answer.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Inits the SDK through BTManager and returns the callback's answer: "ok" or the error. */
    static String init(Context context) throws Exception {
        // An array, because the anonymous callback can only capture effectively final locals.
        final String[] result = new String[1];
        BTManager.init(context, "surprise", new BTInitCallback() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(String error) {
                result[0] = error;
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    /** Waits for a request to path whose body holds all the texts. */
    static void awaitReceived(TalrinixServer server, String path, String... texts) throws Exception {
        // Each poll reads a fresh copy of the requests. One request must hold every text.
        await(() -> server.getReceived().stream().anyMatch(r -> r.path.equals(path)
                && Arrays.stream(texts).allMatch(r.body::contains)));
    }
}
