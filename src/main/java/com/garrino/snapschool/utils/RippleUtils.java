/*
 * On API 21 and later, replaces an ImageView's image with a RippleDrawable tinted by a colour
 * resource, keeping the old image as its content; on older versions the view is left unchanged.
 */
package com.garrino.snapschool.utils;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

public class RippleUtils {

    /**
     * Ajoute un effet de Ripple à un ImageView
     *
     * @param imageView l' ImageView sur lequel ajouter l'effet
     */
    public static void addRipple(ImageView imageView, @ColorRes int color) {
        // RippleDrawable is only available from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Drawable takePictureButtonResource = imageView.getDrawable();

            // The colour is a resource id resolved against the view's context, and the image must
            // already be set, since it becomes the ripple's content.
            RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(imageView.getContext(), color)), takePictureButtonResource, null);

            imageView.setImageDrawable(rippleDrawable);
        }
    }


}
