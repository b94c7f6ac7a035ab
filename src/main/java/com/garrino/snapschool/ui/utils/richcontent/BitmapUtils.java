/*
 * Decodes drawable images and scales them to the fixed inline-image height used in rich text. It
 * also produces random sizes and random color codes.
 */
package com.garrino.snapschool.ui.utils.richcontent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.garrino.snapschool.R;

import java.util.Random;

public class BitmapUtils {

    public static Bitmap generateBitmapForContent(Context context, int imageId, boolean resiseForDisplay) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
        if (resiseForDisplay) {
            bitmap = generateBitmapForContent(context, bitmap);
        }
        return bitmap;
    }

    public static Bitmap generateBitmapForContent(Context context, Bitmap bitmap) {
        int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.min_height_image_text);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        // Width follows the height ratio, which keeps the aspect ratio: a 400×200 bitmap with a
        // target of 100 becomes 200×100. Integer division truncates the width.
        int targetWidth = width * targetHeight / height;

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    public static int generateRandomBitmapSize(int start, int end) {
        Random rand = new Random();

        // The result lies in [start, end); end must exceed start, or nextInt throws.
        return rand.nextInt(end - start) + start;
    }

    public static String generateRandomColorCode() {
        Random rnd = new Random();
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        // Masking drops the alpha byte and leaves six hex digits, so red 255, green 0 and blue 16
        // give "#FF0010".
        return String.format("#%06X", (0xFFFFFF & color));
    }
}
