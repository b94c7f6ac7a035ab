package com.garrino.snapschool;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README), not part of the test run: starts the backend replacement, runs
 * the app from its launcher in Robolectric, prints the first screen's texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = SnapschoolApplication.class, qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Backend replacement on " + AppRun.pointAppAtBackend());
        Activity screen = AppRun.launch();
        AppRun.settle(screen);
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String text : AppRun.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File shot = AppRun.screenshot(screen, "start");
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
