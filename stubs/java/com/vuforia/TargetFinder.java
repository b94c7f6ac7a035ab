package com.vuforia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Plain stand-in for the Vuforia SDK's cloud recogniser (AR engine), not the real SDK: it sends no
 * request. Like cloud recognition, it only initialises with a network connection; while its
 * recognition runs, it recognises the target that the camera sees (CameraDevice.setTargetInView).
 */
public class TargetFinder {

    private boolean initialised;
    private boolean requesting;

    public synchronized boolean init(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        initialised = network != null && network.isConnected();
        return initialised;
    }

    public synchronized void deinit() {
        requesting = false;
        initialised = false;
    }

    public synchronized boolean startRecognition() {
        requesting = initialised;
        return requesting;
    }

    public synchronized void stopRecognition() {
        requesting = false;
    }

    /**
     * The name of the target recognised in the camera's current frame, null when none is.
     */
    public synchronized String updateSearchResults() {
        return requesting ? CameraDevice.getInstance().getTargetInView() : null;
    }
}
