/*
 * Turns content into spannable fragments. Plain text is wrapped unchanged. An image node becomes a
 * tag bracketed by tabs, whose tag characters are drawn as a bitmap and open the media screen when
 * tapped. buildTagForImageSpan produces that tag from the node's type and id.
 */
package com.garrino.snapschool.ui.utils.richcontent;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.garrino.snapschool.activities.SingleMediaActivity;

/**
 * Utilities method to build "rich" SpannableString in order to display paragraph with other assets like {@link android.graphics.Bitmap}.<br/>
 * <em>This class only handles display concern.</em>
 */
public class SpannableUtils {

    public static final String SPECIAL_CHAR = ":";
    public static final String SPECIAL_SPACE = "\t";

    public static SpannableString buildSpanForText(String content) {
        return new SpannableString(content);
    }

    public static SpannableString buildSpanForImage(Context context, final Node media, int imageId, boolean resiseForDisplay) {
        // The resource is decoded, and scaled to the inline height when asked, before the span is
        // built.
        Bitmap imageChunk = BitmapUtils.generateBitmapForContent(context, imageId, resiseForDisplay);
        return getSpannableStringFromImageMedia(context, media, imageChunk);
    }

    public static SpannableString getSpannableStringFromImageMedia(final Context context, final Node node, Bitmap bitmap) {
        ImageSpan imageSpan = new ImageSpan(context, bitmap, ImageSpan.ALIGN_BOTTOM);
        String balise = buildTagForImageSpan(node);
        SpannableString textImageSpan = new SpannableString(SPECIAL_SPACE + balise + SPECIAL_SPACE);
        // For a 7-character tag such as ":img12:", the string is 9 characters long. Both spans
        // cover indexes 1 up to 8, so the tabs stay outside the image and the click area.
        textImageSpan.setSpan(imageSpan, 1, balise.length() + 1, 0);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Tapping starts SingleMediaActivity for this node, using the context captured
                // when the span was built.
                context.startActivity(SingleMediaActivity.buildIntent(context, node));
            }
        };
        textImageSpan.setSpan(clickableSpan, 1, balise.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return textImageSpan;
    }

    public static String buildTagForImageSpan(Node node) {
        return SPECIAL_CHAR + node.getType() + node.getId() + SPECIAL_CHAR;
    }
}
