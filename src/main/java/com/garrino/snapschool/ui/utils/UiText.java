/*
 * Formats duties and their responses into text views: relative publication times, capitalized
 * titles, author credits and the subject icon drawn in a bundled font. It also shows comment
 * counts, an expiration date and the best available message from a web service error response.
 * Timestamps arrive in seconds and are turned into milliseconds before any date formatting.
 */
package com.garrino.snapschool.ui.utils;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyResponseBase;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UiText {

    /**
     * Loaded from assets on the first setMatter call, then shared by every view that shows a
     * subject icon.
     */
    private static Typeface matterFont;

    public static void setPostDate(TextView postDate, Duty duty, long now) {
        long time = getDutyPublicationTimestamp(duty);
        innerSetPostDate(postDate, time, now);
    }

    public static void setPostDate(TextView postDate, DutyResponseBase dutyResponse, long now) {
        long time = getDutyResponsePublicationTimestamp(dutyResponse);
        innerSetPostDate(postDate, time, now);
    }

    private static void innerSetPostDate(TextView postDate, long time, long now) {
        // Minutes are the smallest unit shown. The abbreviated result is lowercased before
        // display.
        String delay = (String) DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
        postDate.setText(delay.toLowerCase());
    }

    private static long getDutyPublicationTimestamp(Duty duty) {
        // publicationDate is in seconds, so 1,200 becomes 1,200,000 milliseconds; the long literal
        // keeps the product in long arithmetic.
        return duty.publicationDate * 1000L;
    }
    private static long getDutyResponsePublicationTimestamp(DutyResponseBase dutyResponse) {
        return dutyResponse.publicationDate * 1000L;
    }

    public static void polishTitle(TextView titleView, Duty duty) {
        titleView.setText(upperCaseFirstLetter(duty.title));
    }

    /**
     * Only the first character is upper-cased and the rest is lower-cased, so "hELLO wORLD" gives
     * "Hello world". A one-letter string has no tail to add. A null or empty string is returned as
     * is.
     */
    private static CharSequence upperCaseFirstLetter(String s) {
        return !TextUtils.isEmpty(s) ?
                TextUtils.concat(
                        s.substring(0, 1).toUpperCase(),
                        (s.length() > 1)? s.substring(1).toLowerCase():"")
                : s;
    }

    public static void setAuthor(TextView author, Duty duty) {
        // A duty without an author falls back to the nickname stored in preferences. A response
        // without an author leaves the field blank instead.
        if (duty.author != null) {
            innerSetAuthor(author, duty.author.login);
        } else {
            innerSetAuthor(author, PreferenceHelper.getUserNickname());
        }
    }

    public static void setAuthor(TextView author, DutyResponseBase dutyResponse) {
        if (dutyResponse != null && dutyResponse.author != null) {
            innerSetAuthor(author, dutyResponse.author.login);
        } else {
            author.setText("");
        }
    }

    private static void innerSetAuthor(TextView author, String loginAuthor) {
        // The login fills the placeholder of the authorBy format string.
        String textContent = author.getContext().getString(R.string.authorBy, loginAuthor);
        author.setText(textContent);
    }

    public static void setMatter(TextView dutyMatter, Duty duty) {
        ensureMatterFont(dutyMatter);

        // The subject icon is a string that the matters font draws as a glyph.
        dutyMatter.setText(duty.subject.icon);
    }

    private static void ensureMatterFont(TextView dutyMatter) {
        if (matterFont == null) {
            matterFont = Typeface.createFromAsset(dutyMatter.getContext().getAssets(), "fonts/matters.ttf");
        }

        // The reference check avoids setting the same typeface again on a view that already uses
        // it.
        if (dutyMatter.getTypeface() != matterFont) {
            dutyMatter.setTypeface(matterFont);
        }
    }

    public static void setCommentNumber(TextView commentNumberView, int commentNumber) {
        // A null view is ignored here and in setCommentNumberFull, so calling them without that
        // view does nothing.
        if (commentNumberView != null) {
            commentNumberView.setText(String.valueOf(commentNumber));
        }
    }

    public static void setCommentNumberFull(TextView commentNumberView, int commentNumber) {
        if (commentNumberView != null) {
            // The count both selects the plural form and fills its placeholder, so 1 and 3 can get
            // different wording.
            commentNumberView.setText(commentNumberView.getResources().getQuantityString(
                    R.plurals.comments, commentNumber, commentNumber));
        }
    }

    public static void setExpirationDate(TextView textViewExpirationDate, long expirationDate) {
        if (textViewExpirationDate != null) {
            // The pattern comes from resources and is applied with the default locale, so names of
            // months follow the device.
            SimpleDateFormat formater = new SimpleDateFormat(textViewExpirationDate.getContext().getString(R.string.expirationDateFormat), Locale.getDefault());
            // Seconds to milliseconds; because expirationDate is long, the product does not
            // overflow int.
            String dateString = formater.format(new Date(expirationDate * 1000));
            textViewExpirationDate.setText(textViewExpirationDate.getContext().getString(R.string.expirationDate, dateString));
        }
    }

    /**
     * Returns the first non-empty value among the response's localizedMessage, then its message.
     * Failing both, it looks inside error: its localizedMessage, else debug, else message, and
     * that last one is returned unchecked. A null response, or no usable field, gives "".
     */
    public static String getErrorMessage(BaseWSResponse ws) {
        if (ws != null) {
            if (!TextUtils.isEmpty(ws.localizedMessage)) {
                return ws.localizedMessage;
            } else if (!TextUtils.isEmpty(ws.message)) {
                return ws.message;
            } else if (ws.error != null) {
                return TextUtils.isEmpty(ws.error.localizedMessage) ? (TextUtils.isEmpty(ws.error.debug) ? ws.error.message : ws.error.debug) : ws.error.localizedMessage;
            }
        }
        return "";
    }
}
