/*
 * The list of registered views is changed only through register and unregister. startNestedScroll
 * clears focusability on each view before the scroll begins. stopNestedScroll restores it once the
 * superclass has ended the scroll.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Nested scroll view that makes the registered children unfocusable while a nested scroll is in progress
 */
public class FixedNestedScrollView extends NestedScrollViewExtendChild {

    /**
     * Duplicates are allowed; unregister removes a single occurrence.
     */
    private List<View> childsDropFocus = new ArrayList<>();

    public FixedNestedScrollView(Context context) {
        this(context, null);
    }

    public FixedNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        for (View v : childsDropFocus) {
            v.setFocusable(false);
        }
        return super.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        super.stopNestedScroll();
        // setFocusable(false) also clears focusable-in-touch-mode, so both flags are set back
        // here. A registered view that was not focusable before the scroll ends up focusable.
        for (View v : childsDropFocus) {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
        }
    }

    public void registerChildDropFocus(View v) {
        childsDropFocus.add(v);
    }

    public void unregisterChildDropFocus(View v) {
        childsDropFocus.remove(v);
    }
}
