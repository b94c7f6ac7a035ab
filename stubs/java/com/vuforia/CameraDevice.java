package com.vuforia;

/**
 * Plain stand-in for the Vuforia SDK's camera device (AR engine and camera device), not the real
 * SDK: it films nothing. It starts and stops, takes focus and torch settings while started, and
 * sees the target that a run puts in front of it with setTargetInView.
 */
public class CameraDevice {

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;

        private FOCUS_MODE() {
        }
    }

    private static final CameraDevice INSTANCE = new CameraDevice();
    private static volatile String targetInView;

    private boolean started;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Stands for the page in front of the camera: the name of the target it shows, null for none.
     */
    public static void setTargetInView(String targetName) {
        targetInView = targetName;
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Only a started camera takes a focus mode.
     */
    public synchronized boolean setFocusMode(int focusMode) {
        return started;
    }

    /**
     * Only a started camera lights its torch.
     */
    public synchronized boolean setFlashTorchMode(boolean on) {
        return started;
    }

    /**
     * The target in the camera's current frame; a stopped camera sees none.
     */
    public synchronized String getTargetInView() {
        return started ? targetInView : null;
    }
}
