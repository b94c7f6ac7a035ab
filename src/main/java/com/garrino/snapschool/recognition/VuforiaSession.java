package com.garrino.snapschool.recognition;

import android.app.Activity;
import android.content.Context;

import com.vuforia.CameraDevice;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The AR session: initialises the engine, then starts and stops the camera and the recogniser
 * with the screen.
 */
public class VuforiaSession {

    private final VuforiaController controller;
    private Subscription initSubscription;
    private int orientation;
    private boolean initialised;
    private boolean started;

    public VuforiaSession(VuforiaController controller) {
        this.controller = controller;
    }

    /**
     * Initialises off the main thread; the answer comes back later on the main thread, through
     * the controller to the view.
     */
    public void initAR(Activity activity, int orientation) {
        this.orientation = orientation;
        final Context context = activity.getApplicationContext();
        initSubscription = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.doInitTrackers(context);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        initialised = success;
                        controller.onInitARDone(success);
                    }
                });
    }

    public void startAR(int orientation) {
        if (!initialised) {
            throw new VuforiaException("AR engine not initialised");
        }
        this.orientation = orientation;
        CameraDevice.getInstance().start();
        controller.doStartTrackers();
        started = true;
    }

    /**
     * Restarts what pauseAR stopped; nothing before the init is done.
     */
    public void resumeAR() {
        if (initialised && !started) {
            startAR(orientation);
        }
    }

    public void pauseAR() {
        if (started) {
            controller.doStopTrackers();
            CameraDevice.getInstance().stop();
            started = false;
        }
    }

    /**
     * Ends the session, a pending init included; safe to call again.
     */
    public void stopAR() {
        if (initSubscription != null) {
            initSubscription.unsubscribe();
        }
        pauseAR();
        controller.doDeinitTrackers();
        initialised = false;
    }

    public void onConfigurationChanged() {
        // The stand-in camera draws no video background: there is no projection to update.
    }

    boolean isInitialised() {
        return initialised;
    }

    boolean isStarted() {
        return started;
    }
}
