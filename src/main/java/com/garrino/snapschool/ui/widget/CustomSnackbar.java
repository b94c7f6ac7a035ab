package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A Snackbar whose content is a layout of the caller's choosing, shown for Snackbar.LENGTH_LONG:
 * CustomSnackbar.Builder(context).layout(R.layout.x).swipe(true).build(view), then fill
 * getContentView() and show(). As with Snackbar.make, view is any view of the screen.
 */
public class CustomSnackbar {

    private final Snackbar snackbar;
    private final View contentView;

    private CustomSnackbar(Builder builder, View view) {
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG);
        ViewGroup snackbarLayout = (ViewGroup) snackbar.getView();
        // The custom content takes the place of the default text and action.
        snackbarLayout.getChildAt(0).setVisibility(View.GONE);
        contentView = LayoutInflater.from(builder.context).inflate(builder.layoutResId, snackbarLayout, false);
        snackbarLayout.addView(contentView);
        if (builder.swipe) {
            snackbarLayout.setOnTouchListener(new SwipeDismissListener());
        }
    }

    public static Builder Builder(Context context) {
        return new Builder(context);
    }

    public View getContentView() {
        return contentView;
    }

    public void show() {
        snackbar.show();
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        private boolean swipe;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder layout(@LayoutRes int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        /**
         * With true the user can dismiss the snackbar by dragging it sideways, wherever it is shown
         * (Snackbar itself allows that only inside a CoordinatorLayout).
         */
        public Builder swipe(boolean swipe) {
            this.swipe = swipe;
            return this;
        }

        public CustomSnackbar build(View view) {
            return new CustomSnackbar(this, view);
        }
    }

    /**
     * Drags the snackbar along with the finger; let go past a third of its width it is dismissed,
     * otherwise it slides back.
     */
    private class SwipeDismissListener implements View.OnTouchListener {
        private float downX;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    view.setTranslationX(event.getRawX() - downX);
                    break;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(view.getTranslationX()) > view.getWidth() / 3f) {
                        snackbar.dismiss();
                        break;
                    }
                    // Not far enough: back in place, as on a cancel.
                case MotionEvent.ACTION_CANCEL:
                    view.animate().translationX(0);
                    break;
            }
            return true;
        }
    }
}
