/*
 * Launches the app once and checks the result: both SDKs report success, the Talrinix config holds
 * position 101 of type 0, and Helium registered exactly the chartboost partner.
 */
package com.melvirex.surprise;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startInitializesBothSdks() throws Exception {
        List<String> answers = Launch.launch();
        // Each assertion's message is the whole answer list, so a failure shows everything the
        // SDKs reported.
        assertTrue(answers.toString(), answers.contains("talrinix init success"));
        assertTrue(answers.toString(), answers.contains("helium setup complete"));
        assertTrue(answers.toString(), answers.contains("talrinix position 101 type 0"));
        assertTrue(answers.toString(), answers.contains("helium partners [chartboost]"));
    }
}
