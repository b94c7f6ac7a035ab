package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

/**
 * NestedScrollView that extends its child to at least its own height (fillViewport), so a short
 * form still fills the screen.
 */
public class NestedScrollViewExtendChild extends NestedScrollView {

    public NestedScrollViewExtendChild(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
    }
}
