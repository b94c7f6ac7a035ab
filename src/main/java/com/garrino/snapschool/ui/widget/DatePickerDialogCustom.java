/*
 * Builds a date picker dialog that opens on today's month and day, but in a fixed year. A bound is
 * set at the moment of building: a maximum date when setupMaxDate is true, otherwise a minimum
 * date. The constructor is private, so instances come only from build.
 */
package com.garrino.snapschool.ui.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogCustom extends DatePickerDialog {
    private static final int DEFAULT_YEAR = 2000;

    private DatePickerDialogCustom(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    public static DatePickerDialogCustom build(Context context, OnDateSetListener listener, boolean setupMaxDate) {
        Calendar calendar = Calendar.getInstance();
        // Only the year is fixed; month and day come from the current date. For example, building
        // on 5 March opens the picker at 5 March 2000.
        int year = DEFAULT_YEAR;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialogCustom dialog = new DatePickerDialogCustom(
                context,
                listener,
                year,
                month,
                day
        );

        setupMaxDate(calendar, dialog, setupMaxDate);

        return dialog;
    }

    private static void setupMaxDate(Calendar calendar, DatePickerDialog dialog, boolean setupMaxDate) {
        DatePicker datePicker = dialog.getDatePicker();
        // The bound is the current moment, read when build created the Calendar.
        final long timestamp = calendar.getTimeInMillis();
        if (setupMaxDate) {
            datePicker.setMaxDate(timestamp);
        } else {
            datePicker.setMinDate(timestamp);
        }
        // The calendar view is shown on API 21 and later and hidden on older versions.
        datePicker.setCalendarViewShown(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }
}
