/*
 * Checks under Robolectric that a first run, pointed at the test backend, opens the tutorial
 * screen, and that this screen then receives its stats from the server.
 */
package com.garrino.snapschool;

import android.app.Activity;

import com.garrino.snapschool.activities.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstRunOpensTheTutorialWithTheServersStats() throws Exception {
        AppRun.pointAppAtBackend();
        Activity screen = AppRun.launch();
        assertTrue(screen instanceof TutorialActivity);
        AppRun.waitUntil(() -> ((TutorialActivity) screen).getStats() != null);
    }
}
