/*
 * A row with an EditText, an active SpotView and a delete icon, inflated from view_spot_with_text
 * and laid out horizontally with a 10dp top margin. setText and setNumber keep the field and the
 * spot in step, and the delete icon reports the stored number to the Listener.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.assetsEdition.SpotView;

public class SpotWithTextView extends LinearLayout {

    private EditText editText;
    private SpotView spotView;
    private ImageView deleteView;

    private Listener listener;
    private int spotNumber;

    public SpotWithTextView(Context context) {
        this(context, null);
    }

    public SpotWithTextView(Context context, @Nullable AttributeSet attrs) {
        // -1 is passed on as the default style attribute.
        this(context, attrs, -1);
    }

    public SpotWithTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

        bindView();
    }

    private void init() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_spot_with_text, this, true);

        setOrientation(HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 10dp is converted to pixels with the current display density before being used as the
        // top margin.
        layoutParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),0,0);
        setLayoutParams(layoutParams);
    }

    private void bindView() {
        editText = (EditText) findViewById(R.id.spotEditText);
        spotView = (SpotView) findViewById(R.id.spot);
        spotView.setActive(true);
        deleteView = (ImageView) findViewById(R.id.deleteSpot);

        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click is ignored; with one, it gets the number last given
                // to setNumber, 0 if none was given.
                if (listener != null) {
                    listener.onDeleteSpotClick(spotNumber);
                }
            }
        });
    }

    public void setText(String text) {
        // Typing in the field does not pass through here, so only this call updates the spot's
        // description.
        editText.setText(text);
        spotView.setDescription(text);
    }

    public void setNumber(int number) {
        spotNumber = number;
        spotView.setNumber(number);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onDeleteSpotClick(int spotNumber);
    }
}
