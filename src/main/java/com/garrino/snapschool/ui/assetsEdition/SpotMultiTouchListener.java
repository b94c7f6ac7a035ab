/*
 * Drags a SpotView with one finger inside its parent's bounds and decides, when the finger lifts,
 * whether the touch was a tap or a move. Movement adds up in totalTranslationX and
 * totalTranslationY; a total under the click threshold on both axes is reversed and turned into
 * performClick, while a larger one is reported to the MovementListener. While a spot is held, zoom
 * on the enclosing EditableAssetsView is turned off so the same gesture does not also scale the
 * area.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.view.MotionEvent;
import android.view.View;

class SpotMultiTouchListener implements View.OnTouchListener {

    /**
     * Per-axis limit for a tap: totals of 4 and -7 count as a click, 12 and 0 as a drag.
     */
    private static final float CLICK_ACTION_THRESHOLD = 10f;
    private static final int INVALID_POINTER_ID = -1;

    /**
     * Finger position in the spot's own coordinates at touch down, or when the tracked pointer
     * changes.
     */
    private float mPrevX;
    private float mPrevY;

    private MovementListener movementListener;
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Total movement of the current touch. It is reset once the touch ends as a click or as a
     * reported drag.
     */
    private float totalTranslationX;
    private float totalTranslationY = 0;

    interface MovementListener {
        void onTranslationEnded(SpotView spot, float translationX, float translationY);
    }

    void setMovementListener(MovementListener movementListener) {
        this.movementListener = movementListener;
    }

    /**
     * The offset is in the view's local coordinates, so it is mapped through the view's matrix
     * before being added to the translation; a view scaled by 0.5 moves 10 px in its parent for a
     * 20 px local offset.
     */
    private static void moveView(View view, float toMoveX, float toMoveY) {
        final float[] pointerCoords = new float[] {toMoveX, toMoveY};
        view.getMatrix().mapVectors(pointerCoords);
        view.setTranslationX(view.getTranslationX() + pointerCoords[0]);
        view.setTranslationY(view.getTranslationY() + pointerCoords[1]);
    }

    private void adjustTranslation(View view, float deltaX, float deltaY) {
        float[] deltaVector = {deltaX, deltaY};
        view.getMatrix().mapVectors(deltaVector);
        float transX = view.getTranslationX() + deltaVector[0];
        float transY = view.getTranslationY() + deltaVector[1];
        // Each axis is checked on its own, so a drag along an edge still moves along the other
        // axis.
        if (!hasReachedEdgeX(view, transX)){
            view.setTranslationX(transX);
        }
        if(!hasReachedEdgeY(view, transY)){
            view.setTranslationY(transY);
        }
    }

    private boolean hasReachedEdgeX(View v, float newTransX) {
        Boolean reachedEdge = true;
        int viewRight = v.getRight();
        int viewLeft = v.getLeft();
        View parent = (View) v.getParent();
        // The child's bounds are in the parent's coordinates, where the parent spans 0 to its size.
        int parentRight = parent.getWidth();
        int parentLeft = 0;

        float newViewRight = viewRight + newTransX;
        float newViewLeft = viewLeft + newTransX;

        // Strict comparisons count touching the border as reaching it: in a parent 500 wide, a
        // view from 100 to 160 with translation 340 would end at 500, so X stays put.
        if (newViewLeft > parentLeft && newViewRight < parentRight) {
            reachedEdge = false;
        }
        return reachedEdge;
    }

    private boolean hasReachedEdgeY(View v, float newTransY){

        Boolean reachedEdge = true;
        int viewTop = v.getTop();
        int viewBottom = v.getBottom();
        View parent = (View) v.getParent();
        int parentTop = 0;
        int parentBottom = parent.getHeight();

        float newViewTop = viewTop + newTransY;
        float newViewBottom = viewBottom + newTransY;

        if (newViewBottom < parentBottom && newViewTop > parentTop) {
            reachedEdge = false;
        }
        return reachedEdge;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (!(view instanceof SpotView)) {
            throw new IllegalArgumentException("SpotMultiTouchListener must be set inly on SpotView");
        }

        final SpotView spotView = (SpotView) view;

        final int action = event.getAction();
        switch (action & event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                final float x = event.getX();
                final float y = event.getY();
                mPrevX = x;
                mPrevY = y;
                mActivePointerId = event.getPointerId(0);
                // Moves the held spot to the end of its parent's children so it is drawn above the
                // others.
                spotView.bringToFront();

                enableParentScale(spotView, false);
                break;

            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                // When the lifted finger was the tracked one, tracking passes to the other finger
                // and its position becomes the new start, so the spot does not jump.
                if (pointerId == mActivePointerId) {

                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mPrevX = event.getX(newPointerIndex);
                    mPrevY = event.getY(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }

                enableParentScale(spotView, true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // findPointerIndex gives -1 once the tracked pointer is gone, for example after a
                // cancel, and such moves are ignored.
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex != -1) {
                    final float currX = event.getX(pointerIndex);
                    final float currY = event.getY(pointerIndex);

                    totalTranslationX += currX - mPrevX;
                    totalTranslationY += currY - mPrevY;

                    // mPrevX and mPrevY are not updated here: the coordinates are relative to the
                    // spot, which moves under the finger, so each delta is how far the finger has
                    // left its grip point since the spot last moved.
                    final float dx = currX - mPrevX;
                    final float dy = currY - mPrevY;

                    adjustTranslation(spotView, dx, dy);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (Math.abs(totalTranslationX) < CLICK_ACTION_THRESHOLD && Math.abs(totalTranslationY) < CLICK_ACTION_THRESHOLD) {
                    // A tap may still have moved the spot by up to the threshold; that movement is
                    // reversed before the click is performed.
                    moveView(spotView, -totalTranslationX, -totalTranslationY);
                    totalTranslationX = 0;
                    totalTranslationY = 0;
                    spotView.performClick();
                } else {
                    if (movementListener != null) {
                        movementListener.onTranslationEnded(spotView, totalTranslationX, totalTranslationY);
                        totalTranslationX = 0;
                        totalTranslationY = 0;
                    }
                }

                enableParentScale(spotView, true);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Later MOVE events find no pointer until the next touch down.
                mActivePointerId = INVALID_POINTER_ID;

                enableParentScale(spotView, true);
                break;
            }
        }

        // Returning true claims the whole gesture, so the spot keeps getting the moves and the up
        // event after its down.
        return true;
    }

    private void enableParentScale(SpotView view, boolean enable) {
        // Only acts when the spot's parent sits directly inside an EditableAssetsView; elsewhere
        // zoom is left alone.
        if (view.getParent() != null && view.getParent().getParent() instanceof EditableAssetsView) {
            ((EditableAssetsView) view.getParent().getParent()).enableScale(enable);
        }
    }
}
