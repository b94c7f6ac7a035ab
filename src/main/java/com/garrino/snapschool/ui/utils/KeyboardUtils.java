package com.garrino.snapschool.ui.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a screen's content above the soft keyboard: while the keyboard covers the bottom of the
 * content view, that view gets a bottom padding of the covered height, so its last fields can be
 * scrolled into sight. Where the window already shrinks for the keyboard nothing is covered and the
 * padding stays 0.
 */
public class KeyboardUtils {

    private final View decorView;
    private final View contentView;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Both rectangles are in screen coordinates; the visible frame ends where the keyboard
            // begins.
            Rect visibleFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            int[] location = new int[2];
            contentView.getLocationOnScreen(location);
            int covered = Math.max(0, location[1] + contentView.getHeight() - visibleFrame.bottom);

            if (contentView.getPaddingBottom() != covered) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), covered);
            }
        }
    };

    public KeyboardUtils(Activity activity, View contentView) {
        this.decorView = activity.getWindow().getDecorView();
        this.contentView = contentView;
    }

    public void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    public void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }
}
