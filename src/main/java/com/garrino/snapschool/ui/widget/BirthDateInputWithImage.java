/*
 * Birth-date field that takes neither focus nor typing. A click hides the keyboard and opens the
 * date dialog, and the chosen date is saved as year-month-day.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class BirthDateInputWithImage extends DateInputWithImage {

    public BirthDateInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                showDialog();
            }
        });
    }

    @Override
    protected DateFormat getSaveFormatter() {
        // Stored as year-month-day with zero-padded fields, in Latin digits whatever the locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    protected boolean isMaximumDate() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Whatever the real focus state, the base class is always told the view is unfocused.
        super.onFocusChanged(false, direction, previouslyFocusedRect);
    }
}
