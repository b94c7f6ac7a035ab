package com.garrino.snapschool.recognition;

import android.content.Context;

import com.vuforia.TargetFinder;

/**
 * Drives the recogniser for the session and hands the init answer to the view.
 */
public class VuforiaController {

    private final VuforiaView view;
    private final TargetFinder targetFinder = new TargetFinder();

    public VuforiaController(VuforiaView view) {
        this.view = view;
    }

    /**
     * Runs off the main thread.
     */
    boolean doInitTrackers(Context context) {
        return targetFinder.init(context);
    }

    void onInitARDone(boolean success) {
        if (success) {
            view.onInitVuforiaDone();
            view.startReco();
        } else {
            view.onInitVuforiaFail();
        }
    }

    void doStartTrackers() {
        targetFinder.startRecognition();
    }

    void doStopTrackers() {
        targetFinder.stopRecognition();
    }

    void doDeinitTrackers() {
        targetFinder.deinit();
    }

    /**
     * The target recognised in the camera's current frame, null when none is.
     */
    String getRecognizedTarget() {
        return targetFinder.updateSearchResults();
    }
}
