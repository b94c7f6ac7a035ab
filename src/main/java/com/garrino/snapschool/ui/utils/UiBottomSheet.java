/*
 * Shows a bottom sheet whose items come from the report menu resource, and passes each item click
 * to the caller's listener.
 */
package com.garrino.snapschool.ui.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.cocosw.bottomsheet.BottomSheet;
import com.garrino.snapschool.R;

public class UiBottomSheet {

    public static void showReportBottomSheet(Activity activity, DialogInterface.OnClickListener onClickListener) {
        new BottomSheet.Builder(activity)
                .sheet(R.menu.report)
                .listener(onClickListener)
                .show();
    }
}
