/*
 * An ActionMenuView that adds only the XML inflation constructor and has no behaviour of its own.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;

public class MoneyMenuActionView extends ActionMenuView {
    public MoneyMenuActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
