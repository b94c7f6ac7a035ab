/*
 * A HeaderDialog that reports cancellation to an OnCancelListener and shows its negative button in
 * boostColor.
 */
package com.garrino.snapschool.ui.widget;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;

import com.garrino.snapschool.R;

public class ValidateDutyDialog extends HeaderDialog {

    private OnCancelListener onCancelListener;

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is called without a null check, so setOnCancelListener must be called
        // before the dialog can be cancelled.
        onCancelListener.onCancel();
    }

    @Override
    public void fillView() {
        super.fillView();
        negativeBtn.setTextColor(ContextCompat.getColor(getContext(), R.color.boostColor));
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
