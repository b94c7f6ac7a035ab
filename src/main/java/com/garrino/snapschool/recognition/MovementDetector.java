package com.garrino.snapschool.recognition;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the accelerometer and tells its listener when the phone has been still for three
 * seconds: no reading has moved away from the first still one by more than the threshold.
 */
public class MovementDetector implements SensorEventListener {

    private static final long STILL_DURATION_MS = 3000L;
    /**
     * In m/s², on each axis.
     */
    private static final float MOVEMENT_THRESHOLD = 0.5f;

    private final SensorManager sensorManager;
    private final MovementDetectorListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stillForDuration = new Runnable() {
        @Override
        public void run() {
            listener.onNoMovementFor3Sec();
        }
    };
    private float[] stillReading;
    private boolean registered = false;

    public MovementDetector(Context context, MovementDetectorListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    /**
     * Does nothing while already registered, or on a phone without an accelerometer.
     */
    public void registerListener() {
        if (registered) {
            return;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            stillReading = null;
            registered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unRegisterListener() {
        if (registered) {
            sensorManager.unregisterListener(this);
            handler.removeCallbacks(stillForDuration);
            registered = false;
        }
    }

    /**
     * A reading past the threshold starts the still time again from that reading.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (stillReading == null || hasMoved(event.values)) {
            stillReading = event.values.clone();
            handler.removeCallbacks(stillForDuration);
            handler.postDelayed(stillForDuration, STILL_DURATION_MS);
        }
    }

    private boolean hasMoved(float[] values) {
        for (int i = 0; i < 3; i++) {
            if (Math.abs(values[i] - stillReading[i]) > MOVEMENT_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
