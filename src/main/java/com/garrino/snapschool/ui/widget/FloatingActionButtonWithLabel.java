/*
 * A compound view that inflates a floating action button next to a text label. It is set up either
 * from XML attributes at construction or later through setItemDescription. show and hide fade the
 * label's alpha while the button runs its own show or hide animation. A click listener is attached
 * to both the button and the whole row.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.widget.fab.FabSubPanelItemDescription;

public class FloatingActionButtonWithLabel extends LinearLayout {
    /**
     * Shared by every label fade, both in and out.
     */
    final Interpolator mFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
    private FloatingActionButton mFab;
    private TextView mLabel;

    public FloatingActionButtonWithLabel(Context context) {
        this(context, null);
    }

    public FloatingActionButtonWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // init must run first, because initView writes into the button and label that init looks
        // up.
        init(context);
        initView(context, attrs);
    }

    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.fab_with_text, this);
        mFab = (FloatingActionButton)findViewById(R.id.fab);
        mLabel = (TextView)findViewById(R.id.label);
    }

    private void initView(Context context, AttributeSet attrs) {
        // With no attributes, as from the one-argument constructor, the button and label keep
        // their layout defaults.
        if(attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButtonWithLabel);
            initFab(a);
            initLabel(a);
            a.recycle();
        }
    }

    private void initFab(TypedArray a) {
        int defaultColor = getResources().getColor(R.color.colorAccent);
        // The tint falls back to colorAccent.
        mFab.setBackgroundTintList(ColorStateList.valueOf(a.getColor(R.styleable.FloatingActionButtonWithLabel_fabTint, defaultColor)));
        // If no icon attribute is set, getDrawable returns null and the button shows no image.
        mFab.setImageDrawable(a.getDrawable(R.styleable.FloatingActionButtonWithLabel_fabIcon));
    }

    private void initLabel(TypedArray a) {
        // An unset label attribute gives null text.
        mLabel.setText(a.getString(R.styleable.FloatingActionButtonWithLabel_fabLabel));
    }

    /**
     * The label fades to alpha 0 and is then set to GONE by the end listener in animInner.
     */
    public void hide() {
        animate(false);
        mFab.hide();
    }

    public void show() {
        // The label is made visible before fading in, because a previous hide left it GONE.
        animate(true);
        mFab.show();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mFab.setOnClickListener(l);
        // Set on both, so a tap on the button or on the surrounding row fires the same listener.
        super.setOnClickListener(l);
    }

    private void animate(boolean finishVisible) {
        if(finishVisible) {
            mLabel.setVisibility(VISIBLE);
        }

        animInner(mLabel, finishVisible);
    }

    private void animInner(View view, boolean finishVisible) {

        // A listener is attached only when hiding. Passing null when showing replaces any earlier
        // hide listener on this view's animator, so a fade-in does not end by setting the view to
        // GONE.
        ViewPropertyAnimatorListener listener = null;
        if(!finishVisible) {
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {}

                @Override
                public void onAnimationEnd(View view) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(View view) {}
            };
        }

        float finishValue = finishVisible ? 1.0f : 0.0f;

        // withLayer renders the view on a hardware layer for the length of the fade.
        ViewCompat.animate(view)
                .alpha(finishValue)
                .setInterpolator(mFastOutSlowInInterpolator)
                .withLayer()
                .setListener(listener)
                .start();
    }

    public void setItemDescription(FabSubPanelItemDescription fabSubPanelItemDescription) {
        mFab.setImageResource(fabSubPanelItemDescription.getIconResId());
        // The label text is upper-cased using the default locale.
        mLabel.setText(getContext().getResources().getText(fabSubPanelItemDescription.getTextResId()).toString().toUpperCase());
        // One colour tints both the button background and the label text.
        int color = getResources().getColor(fabSubPanelItemDescription.getColorResId());
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        mFab.setBackgroundTintList(colorStateList);
        mLabel.setTextColor(colorStateList);
    }
}
