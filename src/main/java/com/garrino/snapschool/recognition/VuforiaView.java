package com.garrino.snapschool.recognition;

/**
 * The screen that scans: the recognition classes report to it. Every call arrives on the main
 * thread.
 */
public interface VuforiaView {

    /**
     * Nothing is recognised in the camera's frame: the scan goes on.
     */
    void displayScanShape();

    void hideScanShape(boolean preventRestart);

    /**
     * The AR engine is ready: the view adds its GLView and starts the session.
     */
    void startReco();

    void onInitVuforiaDone();

    void onTargetRecognized(String recognizedImage);

    void onInitVuforiaFail();
}
