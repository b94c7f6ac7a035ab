/*
 * Loads URIs into image views through Glide and tints icon drawables. Every loader starts from one
 * shared base request that caches the source on disk. The loader then adds what it needs: an
 * optional placeholder, a top crop or a fixed size. It ends with a cross-fade into the view.
 */
package com.garrino.snapschool.ui.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.wasabeef.glide.transformations.CropTransformation;

public class UiImage {

    public static void changeIconColor(Drawable[] drawables, int color) {
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                // Each non-null entry is replaced by its mutated copy, so the filter does not
                // spread to other drawables sharing the same state. SRC_IN keeps the icon's shape
                // and paints it in the given color. Null slots, as in compound-drawable arrays,
                // are skipped.
                drawables[i] = drawables[i].mutate();
                drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void glideMe(Uri resourceToLoad, ImageView imageView) {
        glideMe(resourceToLoad, imageView, null);
    }

    public static void glideMeCrop(Uri resourceToLoad, ImageView imageView, int widthInPx, int heightInPx, Drawable placeHolder) {
        DrawableRequestBuilder request = getBaseRequest(imageView.getContext(), resourceToLoad);
        if (placeHolder != null) {
            request.placeholder(placeHolder);
        }
        // Scales the image to cover widthInPx by heightInPx and keeps the top edge when it must be
        // cut. The bitmaps come from Glide's shared bitmap pool.
        request.bitmapTransform(new CropTransformation(Glide.get(imageView.getContext()).getBitmapPool(), widthInPx, heightInPx, CropTransformation.CropType.TOP))
                .crossFade()
                .into(imageView);
    }

    public static void glideMeResize(Uri resourceToLoad, ImageView imageView, int widthInPx, int heightInPx) {
        DrawableRequestBuilder request = getBaseRequest(imageView.getContext(), resourceToLoad);
        request.override(widthInPx, heightInPx)
                .crossFade()
                .into(imageView);
    }

    public static void glideMe(Uri resourceToLoad, ImageView imageView, Drawable placeHolder) {
        DrawableRequestBuilder request = getBaseRequest(imageView.getContext(), resourceToLoad);
        if (placeHolder != null) {
            request.placeholder(placeHolder);
        }
        request.crossFade()
                .into(imageView);
    }

    private static DrawableTypeRequest getBaseRequest(Context context, Uri resourceToLoad) {
        // Glide.with ties the load to the lifecycle of the context.
        DrawableTypeRequest result = Glide.with(context)
                .load(resourceToLoad);
        // SOURCE caches the original downloaded data rather than resized results, so crops and
        // sizes made from the same URI reuse one download.
        result.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        return result;
    }
}
