package com.garrino.snapschool.ui.assetsEdition;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Touch handler that moves a view with one finger, and scales and rotates it with two. Each of the
 * three can be switched off. Set it on the view it transforms.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 5f;
    private static final int INVALID_POINTER_ID = -1;

    private final View view;
    /**
     * When true, a move that would take the view past its parent's edges is refused.
     */
    private final boolean keepInParent;
    private final ScaleGestureDetector scaleDetector;

    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;
    private boolean scaleEnabled = true;

    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Touch positions in the view's own coordinates, where the view follows the finger; so they
     * stay at the touch-down point and each move applies the step still to go.
     */
    private float prevX;
    private float prevY;
    private float prevAngle;

    public MultiTouchListener(Context context, View view, boolean keepInParent) {
        this.view = view;
        this.keepInParent = keepInParent;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (scaleEnabled) {
                    float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, MultiTouchListener.this.view.getScaleX() * detector.getScaleFactor()));
                    MultiTouchListener.this.view.setScaleX(scale);
                    MultiTouchListener.this.view.setScaleY(scale);
                }
                return true;
            }
        });
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    public void setTranslateEnabled(boolean translateEnabled) {
        this.translateEnabled = translateEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    /**
     * Moves the view by a distance in its own coordinates: its scale and rotation are applied to
     * turn it into a distance in its parent.
     */
    public static void moveView(View view, float toMoveX, float toMoveY) {
        final float[] vector = {toMoveX, toMoveY};
        view.getMatrix().mapVectors(vector);
        view.setTranslationX(view.getTranslationX() + vector[0]);
        view.setTranslationY(view.getTranslationY() + vector[1]);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector gets parent coordinates: in the view's own, which scale with it, the
        // pinch would be measured against a moving unit.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        parentEvent.transform(view.getMatrix());
        scaleDetector.onTouchEvent(parentEvent);
        parentEvent.recycle();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                prevX = event.getX();
                prevY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                prevAngle = angle(event);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(activePointerId);
                if (index == -1) {
                    break;
                }
                if (rotateEnabled && event.getPointerCount() > 1) {
                    view.setRotation(view.getRotation() + angle(event) - prevAngle);
                }
                if (translateEnabled && !scaleDetector.isInProgress()) {
                    float dx = event.getX(index) - prevX;
                    float dy = event.getY(index) - prevY;
                    moveView(view, dx, dy);
                    if (keepInParent && !isInParent()) {
                        moveView(view, -dx, -dy);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the view takes over, from where it is now.
                int upIndex = event.getActionIndex();
                int newIndex = upIndex == 0 ? 1 : 0;
                if (event.getPointerId(upIndex) == activePointerId) {
                    activePointerId = event.getPointerId(newIndex);
                }
                prevX = event.getX(event.findPointerIndex(activePointerId));
                prevY = event.getY(event.findPointerIndex(activePointerId));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private boolean isInParent() {
        View parent = (View) view.getParent();
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        return new Rect(0, 0, parent.getWidth(), parent.getHeight()).contains(bounds);
    }
}
