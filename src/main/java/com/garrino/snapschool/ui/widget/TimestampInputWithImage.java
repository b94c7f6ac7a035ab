package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

public class TimestampInputWithImage extends DateInputWithImage {

    public TimestampInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected DateFormat getSaveFormatter() {
        return new TimestampDateFormat();
    }

    /**
     * Saves dates as Unix seconds: 1500000000123 ms formats as "1500000000", and parsing that
     * gives back 1500000000000 ms. Non-numeric text throws NumberFormatException. A parse takes
     * the whole text, which moves the parse position to its end; the field position is ignored.
     */
    class TimestampDateFormat extends DateFormat {

        @Override
        public StringBuffer format(Date date, StringBuffer buffer, FieldPosition position) {
            buffer.append(date.getTime() / 1000);
            return buffer;
        }

        @Override
        public Date parse(String string, ParsePosition position) {
            Date date = new Date(Long.parseLong(string) * 1000);
            position.setIndex(string.length());
            return date;
        }
    }
}
