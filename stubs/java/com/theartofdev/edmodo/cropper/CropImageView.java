/*
 * Loads the picture of a Uri on a new thread, halving its sampling size until its longer side fits
 * 2048 pixels, then shows it with a crop window that covers the whole picture and is kept in the
 * picture's pixels. Touches are mapped back through the inverted image matrix, padding included,
 * to drag edges or the whole window inside the picture, with edges kept at least the touch slop
 * apart. Cropping copies the window out of the picture on another thread and posts the result to
 * the listener on the main thread.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Small working replacement for theartofdev's CropImageView (android-image-cropper), not the real
 * library: it loads the picture of a Uri off the main thread, shows it under a crop window whose
 * edges (or whole window) the user drags, and crops the picture to that window off the main
 * thread, handing the result to its listener on the main thread.
 */
public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    private static final String TAG = CropImageView.class.getSimpleName();
    /**
     * Larger pictures are loaded subsampled.
     */
    private static final int MAX_PICTURE_SIZE = 2048;
    private static final float TOUCH_SLOP_DP = 24f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final float touchSlop;
    private OnCropImageCompleteListener onCropImageCompleteListener;
    private Bitmap bitmap;
    /**
     * In the picture's pixels.
     */
    private final RectF cropWindow = new RectF();
    private boolean dragLeft, dragTop, dragRight, dragBottom;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        touchSlop = TOUCH_SLOP_DP * context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(touchSlop / 8);
        shadePaint.setColor(0x99000000);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Loads the picture off the main thread, then shows it with the crop window on all of it.
     */
    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = loadBitmap(uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            bitmap = loaded;
                            cropWindow.set(0, 0, loaded.getWidth(), loaded.getHeight());
                            setImageBitmap(loaded);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The picture is decoded as stored, with no turn for its EXIF orientation, unlike the library,
     * which rotates by EXIF by default.
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_PICTURE_SIZE) {
                options.inSampleSize *= 2;
            }
            return decode(uri, options);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Unable to load " + uri, e);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream input = getContext().getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("No stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }

    /**
     * Crops the loaded picture to the crop window off the main thread; the listener gets the
     * result on the main thread. Nothing happens while no picture is loaded.
     */
    public void getCroppedImageAsync() {
        if (bitmap == null) {
            return;
        }
        final Bitmap source = bitmap;
        final RectF window = new RectF(cropWindow);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int left = Math.round(window.left);
                int top = Math.round(window.top);
                final Bitmap cropped = Bitmap.createBitmap(source, left, top,
                        Math.round(window.right) - left, Math.round(window.bottom) - top);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onCropImageCompleteListener != null) {
                            onCropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF window = new RectF();
        getViewMatrix().mapRect(window, cropWindow);
        Path shade = new Path();
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(window, Path.Direction.CCW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(window, borderPaint);
    }

    /**
     * A touch near an edge of the window drags that edge (two at a corner); elsewhere it drags the
     * whole window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        Matrix toPicture = new Matrix();
        getViewMatrix().invert(toPicture);
        float[] point = {event.getX(), event.getY()};
        toPicture.mapPoints(point);
        float slop = toPicture.mapRadius(touchSlop);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragLeft = Math.abs(point[0] - cropWindow.left) < slop;
                dragRight = !dragLeft && Math.abs(point[0] - cropWindow.right) < slop;
                dragTop = Math.abs(point[1] - cropWindow.top) < slop;
                dragBottom = !dragTop && Math.abs(point[1] - cropWindow.bottom) < slop;
                break;
            case MotionEvent.ACTION_MOVE:
                moveWindow(point[0] - lastX, point[1] - lastY, slop);
                invalidate();
                break;
            default:
                break;
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }

    private void moveWindow(float dx, float dy, float minSize) {
        if (!dragLeft && !dragTop && !dragRight && !dragBottom) {
            dx = Math.max(-cropWindow.left, Math.min(dx, bitmap.getWidth() - cropWindow.right));
            dy = Math.max(-cropWindow.top, Math.min(dy, bitmap.getHeight() - cropWindow.bottom));
            cropWindow.offset(dx, dy);
            return;
        }
        if (dragLeft) {
            cropWindow.left = Math.max(0, Math.min(cropWindow.left + dx, cropWindow.right - minSize));
        }
        if (dragRight) {
            cropWindow.right = Math.min(bitmap.getWidth(), Math.max(cropWindow.right + dx, cropWindow.left + minSize));
        }
        if (dragTop) {
            cropWindow.top = Math.max(0, Math.min(cropWindow.top + dy, cropWindow.bottom - minSize));
        }
        if (dragBottom) {
            cropWindow.bottom = Math.min(bitmap.getHeight(), Math.max(cropWindow.bottom + dy, cropWindow.top + minSize));
        }
    }

    /**
     * From the picture's pixels to the view's.
     */
    private Matrix getViewMatrix() {
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }
}
