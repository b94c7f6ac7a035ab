package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * Switch whose state can be set without its OnCheckedChangeListener hearing of it, so the listener
 * only reacts to the user. A state restored by the framework is not reported either.
 */
public class SafeSwitchCompat extends SwitchCompat {

    private OnCheckedChangeListener listener;

    public SafeSwitchCompat(Context context) {
        super(context);
    }

    public SafeSwitchCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SafeSwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept, because CompoundButton gives no access to its own.
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Like setChecked; the listener is told only when notifyListener is true.
     */
    public void setCheckedSafe(boolean checked, boolean notifyListener) {
        if (notifyListener) {
            setChecked(checked);
        } else {
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(listener);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.setOnCheckedChangeListener(null);
        super.onRestoreInstanceState(state);
        super.setOnCheckedChangeListener(listener);
    }
}
