package com.garrino.snapschool.recognition;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the scan and reports what the recogniser finds. The stand-in camera gives no picture,
 * so the GL side only clears the surface; the frame loop runs on the main thread while the
 * renderer is active and the session started, and tells the view, frame after frame, whether it
 * scans or has recognised a new target.
 */
public class GlobalRenderer implements GLSurfaceView.Renderer {

    private static final long FRAME_INTERVAL_MS = 33L;

    private final VuforiaSession session;
    private final VuforiaView view;
    private final VuforiaController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // The loop ends with the session (stopAR).
            if (active && session.isInitialised()) {
                if (session.isStarted()) {
                    updateRecognition();
                }
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };
    private boolean active = false;
    private String lastTarget;

    public GlobalRenderer(VuforiaSession session, VuforiaView view, VuforiaController controller) {
        this.session = session;
        this.view = view;
        this.controller = controller;
    }

    public void setActive(boolean active) {
        this.active = active;
        handler.removeCallbacks(frame);
        if (active) {
            handler.postDelayed(frame, FRAME_INTERVAL_MS);
        }
    }

    /**
     * A target is reported once when it comes into the frame, not again while it stays there.
     */
    private void updateRecognition() {
        String target = controller.getRecognizedTarget();
        if (target == null) {
            view.displayScanShape();
        } else if (!target.equals(lastTarget)) {
            view.hideScanShape(false);
            view.onTargetRecognized(target);
        }
        lastTarget = target;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
