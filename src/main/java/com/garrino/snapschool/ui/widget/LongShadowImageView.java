/*
 * Draws a flat long shadow under the image. When hasShadow is set in XML, onDraw first paints a
 * rectangle filled with shadowColor and rotated by the shadow angle, then lets the image draw on
 * top. The rectangle starts at the view's vertical middle, is inset sideways by the padding plus
 * shadowPadding, and reaches twice the display height, so it runs past the view. The parent is
 * told not to clip children so the shadow can show outside the view, while the canvas is clipped
 * to the parent's drawing area. The rectangle and paint are created at the first draw and then
 * reused.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import com.garrino.snapschool.R;

public class LongShadowImageView extends AppCompatImageView {

    private boolean hasShadow;
    private int shadowColor;
    /**
     * Rotation in degrees, stored negated and reduced modulo 360; an XML angle of 400 becomes -40,
     * because Java's % keeps the sign.
     */
    private float shadowOrientation;
    private float shadowPadding;

    private RectF shadowRect;
    private Paint shadowPaint;
    /**
     * Display height in pixels, read once at construction; the shadow reaches twice this value, so
     * it stays longer than the screen.
     */
    private int shadowMaxHeight;

    public LongShadowImageView(Context context) {
        super(context);
        hasShadow = false;
        shadowOrientation = 0;

        // This constructor reads no attributes, so a view made in code has no shadow.
        initView(context);
    }

    public LongShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hasShadow = false;
        shadowOrientation = 0;

        initView(context);
        initCustomAttr(attrs);

    }

    public LongShadowImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        this.shadowMaxHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent is changed on attach, because getParent is only set once the view is in the
        // hierarchy.
        disableClipOnParents();
    }

    public void disableClipOnParents() {
        ViewParent viewParent = getParent();
        if (viewParent == null)
            return;
        // Only the direct parent is changed; clipping by higher ancestors still applies.
        if (viewParent instanceof ViewGroup)
            ((ViewGroup) viewParent).setClipChildren(false);
    }

    private void initCustomAttr(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.LongShadowImageView);

        this.hasShadow = typedArray.getBoolean(R.styleable.LongShadowImageView_hasShadow, false);

        if (this.hasShadow) {
            // First we invert the value to keep the xml logic, then we modulo it for edge cases.
            this.shadowOrientation = -typedArray.getFloat(R.styleable.LongShadowImageView_shadowAngle, 0) % 360;
            // Without a colour the paint is transparent, so the shadow draws nothing visible.
            this.shadowColor = typedArray.getColor(R.styleable.LongShadowImageView_shadowColor, Color.TRANSPARENT);
            this.shadowPadding = typedArray.getDimension(R.styleable.LongShadowImageView_shadowPadding, 0);
        }

        typedArray.recycle();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (this.hasShadow) {
            this.drawShadow(canvas);
        }
        super.onDraw(canvas);
    }

    private void drawShadow(Canvas canvas) {
        ensureShadowDraw();

        // save and restore wrap the clip and rotation, so the image that super.onDraw draws
        // afterwards is neither rotated nor clipped by them.
        canvas.save();
        clipCanvasToParent(canvas);

        // Here we rotate the shadow around the center of the clip bounds.
        // Rotations are clockwise, so we need to invert those move that we want in the opposite direction
        Rect clipBounds = canvas.getClipBounds();
        canvas.rotate(shadowOrientation, clipBounds.centerX(), clipBounds.centerY());

        canvas.drawRect(shadowRect, shadowPaint);
        canvas.restore();
    }

    private void clipCanvasToParent(Canvas canvas) {
        ViewParent viewParent = getParent();
        // The parent is cast to ViewGroup without a check here, unlike in disableClipOnParents.
        if (viewParent != null) {
            Rect parentRect = new Rect();
            ((ViewGroup) viewParent).getDrawingRect(parentRect);
            // From the parent's coordinates to this view's, in which the canvas draws.
            parentRect.offset(-getLeft(), -getTop());
            canvas.clipRect(parentRect);
        }
    }

    private void ensureShadowDraw() {
        ensureShadowRect();
        ensureShadowPaint();
    }

    /**
     * The rectangle is built once from the size measured before the first draw and kept
     * afterwards.
     */
    private void ensureShadowRect() {
        if (shadowRect == null) generateShadowRect();
    }

    private void ensureShadowPaint() {
        if (shadowPaint == null) generateShadowPaint();
    }

    private void generateShadowRect() {
        final float currentViewWidth = getMeasuredWidth();
        final float currentViewMidHeight = getMeasuredHeight() / 2.0F;

        this.shadowRect = new RectF();

        // Example: width 200, height 100, side paddings 10, shadowPadding 5 and display height
        // 1920 give the rectangle left 15, top 50, right 185, bottom 3840.
        this.shadowRect.set(0
                        + getPaddingLeft()
                        + this.shadowPadding,

                currentViewMidHeight,

                currentViewWidth
                        - getPaddingRight()
                        - this.shadowPadding,

                shadowMaxHeight * 2
        );
    }

    private void generateShadowPaint() {
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadowPaint.setStyle(Paint.Style.FILL);
        this.shadowPaint.setColor(this.shadowColor);
    }
}
