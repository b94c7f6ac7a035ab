/*
 * Holds one sub panel button's icon, label and color resource ids and the click listener that
 * FabDelegate runs. The three-argument constructor uses colorAccent as the color.
 */
package com.garrino.snapschool.ui.widget.fab;

import android.view.View;

import com.garrino.snapschool.R;

public class FabSubPanelItemDescription {

    private static final int DEFAULT_COLOR_RES_ID = R.color.colorAccent;

    final int iconResId;
    final int textResId;
    final int colorResId;
    View.OnClickListener clickListener;

    public FabSubPanelItemDescription(int iconResId, int textResId, View.OnClickListener clickListener) {
        this(iconResId, textResId, DEFAULT_COLOR_RES_ID, clickListener);
    }

    public FabSubPanelItemDescription(int iconResId, int textResId, int colorResId, View.OnClickListener clickListener) {
        this.iconResId = iconResId;
        this.textResId = textResId;
        this.colorResId = colorResId;
        this.clickListener = clickListener;
    }

    public int getColorResId() {
        return colorResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTextResId() {
        return textResId;
    }

    /**
     * Needs nonzero icon and text ids and a non-null listener. colorResId is not checked, so
     * (icon, 0, listener) fails while a zero color still passes.
     */
    public boolean isGood() {
        return iconResId != 0
                && textResId != 0
                && clickListener != null;
    }
}
