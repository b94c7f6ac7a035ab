/*
 * Turns a dialog-backed input into a date field: tapping opens a date picker, and the picked day
 * is shown as text through the display formatter. Text moves between two string forms, a display
 * form for the field and a save form for storage, through transformFromPref and transformToPref.
 * Both formatters are created lazily by ensureFormatter, which runs before any formatting. After
 * setDate or setSavedDate changes the text, the optional OnDateChangedListener receives
 * getSaveValue(). Subclasses change the formats and the picker's bound by overriding the protected
 * hooks.
 */
package com.garrino.snapschool.ui.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateInputWithImage extends DialogInputWithImage {
    /**
     * Both the picker and GregorianCalendar count months from zero, so monthOfYear passes through
     * unchanged. The result is midnight of that day in the default time zone.
     */
    private DatePickerDialog.OnDateSetListener onDateSelected = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            setDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
        }
    };

    private OnDateChangedListener onDateChangedListener;

    public interface OnDateChangedListener {
        void onDateChanged(String newDateForSave);
    }

    public DateInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false makes today the picker's minimum date, and true makes it the maximum;
     * subclasses override this.
     */
    protected boolean isMaximumDate() {
        return false;
    }

    @Override
    protected AlertDialog buildDialog() {
        return DatePickerDialogCustom.build(getContext(), onDateSelected, isMaximumDate());
    }

    @Override
    protected String transformFromPref(String savedInput) {
        // Parses with the save format and reformats for display. Text that does not parse comes
        // back unchanged, so a malformed stored value is shown as it is.
        ensureFormatter();
        try {
            Date date = saveFormat.parse(savedInput);
            savedInput = displayFormat.format(date);
        } catch (ParseException e) {
            // ignore
        }
        return savedInput;
    }

    @Override
    protected String transformToPref(String input) {
        // The reverse of transformFromPref: display text is parsed and written in save format.
        // Unparseable input is returned untouched.
        ensureFormatter();
        try {
            Date date = displayFormat.parse(input);
            input = saveFormat.format(date);
        } catch (ParseException e) {
            // ignore
        }
        return input;
    }

    public void setDate(Date date) {
        ensureFormatter();

        setText(displayFormat.format(date));

        // The listener is called only after setText, so getSaveValue is read once the new date is
        // in place.
        if (onDateChangedListener != null) {
            onDateChangedListener.onDateChanged(getSaveValue());
        }
    }

    /**
     * Each formatter is built once, on first use, and reused. Every method that formats or parses
     * calls this first.
     */
    private void ensureFormatter() {
        if (displayFormat == null) {
            displayFormat = getDisplayFormatter();
        }
        if (saveFormat == null) {
            saveFormat = getSaveFormatter();
        }
    }

    /**
     * Both defaults are the same default-locale medium date format, so the two transforms change
     * nothing until a subclass overrides one of them.
     */
    protected DateFormat getSaveFormatter() {
        return SimpleDateFormat.getDateInstance();
    }

    protected DateFormat getDisplayFormatter() {
        return SimpleDateFormat.getDateInstance();
    }

    private DateFormat displayFormat;
    private DateFormat saveFormat;

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.onDateChangedListener = onDateChangedListener;
    }

    /**
     * Takes a string in save format. If it fails to parse, the raw string is displayed as it is.
     */
    public void setSavedDate(String input) {
        ensureFormatter();

        setText(transformFromPref(input));

        if (onDateChangedListener != null) {
            onDateChangedListener.onDateChanged(getSaveValue());
        }
    }
}
