package com.garrino.snapschool.recognition;

public interface MovementDetectorListener {

    /**
     * Called on the main thread.
     */
    void onNoMovementFor3Sec();
}
