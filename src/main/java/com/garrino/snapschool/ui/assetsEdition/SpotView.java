/*
 * Numbered marker drawn on an image, inflated from its own layout into this frame. setActive swaps
 * the label's background and text colour between the active and deactivated styles, setNumber
 * updates both the stored number and the label, and setDescription shows a commented marker only
 * when the text is not empty.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class SpotView extends FrameLayout {

    private String description;
    private View   commentedImage;
    private TextView textView;
    private int          number;
    /**
     * New spots start inactive, the state EditableAssetsView uses for its spare spot.
     */
    private boolean      active = false;

    public SpotView(Context context) {
        this(context, null);
    }

    public SpotView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SpotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated before bindView looks up its children.
        init();
        bindView();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_spot, this, true);
        // Wrap-content parameters let the spot be added to a parent with addView without giving
        // sizes.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void bindView() {
        commentedImage = findViewById(R.id.commentedImage);
        textView = findViewById(R.id.spotTextView);
    }

    public void setActive(boolean active) {
        this.active = active;

        if (active) {
            textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_spot));
            textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        } else {
            textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_spot_deactivated));
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.spot_default_color));
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setNumber(int number) {
        this.number = number;
        textView.setText(String.valueOf(number));
    }

    public void setDescription(String description) {
        this.description = description;
        // Null and empty text both hide the commented marker.
        setCommentedState(!TextUtils.isEmpty(description));
    }

    public int getNumber() {
        return number;
    }

    private void setCommentedState(boolean commented) {
        commentedImage.setVisibility(commented ? VISIBLE : GONE);
    }
}
