package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * A field whose value is picked in a dialog, never typed. Touches stop at this layout, and a tap,
 * or the field taking focus from the keyboard's navigation, opens the dialog. The dialog is built
 * on first use by buildDialog and kept for later ones.
 */
public abstract class DialogInputWithImage extends InputWithImage {

    protected Dialog dialog;

    /**
     * While true, taking focus does not open the dialog: focus that moves because a field shows
     * or hides is not the user's choice.
     */
    protected boolean focusBlocked;

    public DialogInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract Dialog buildDialog();

    /**
     * Runs inside the InputWithImage constructor, before this class's fields are set.
     */
    @Override
    protected void manageTouchAndClick() {
        setUpTouchEvent(true);
        // Neither the text field nor the keyboard ever take over; the layout itself takes focus.
        getEditText().setFocusable(false);
        setFocusable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                showDialog();
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && !focusBlocked) {
            closeKeyboard();
            showDialog();
        }
    }

    protected void showDialog() {
        if (dialog == null) {
            dialog = buildDialog();
        }
        dialog.show();
    }

    protected void closeKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }
}
