/*
 * Compound view that inflates a spot view and a description text into itself, then shows one
 * spot's number and text in them. Every constructor runs the same setup. Inflation, layout params
 * and child lookups are therefore done before setSpot can be called.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.ui.assetsEdition.SpotView;

public class AssetDescriptionView extends LinearLayout {

    SpotView spotView;
    TextView spotDescription;

    public AssetDescriptionView(Context context) {
        super(context);

        init();
    }

    public AssetDescriptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AssetDescriptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Attaching to this view makes the inflated children its own children.
        LayoutInflater.from(getContext()).inflate(R.layout.asset_description_layout, this, true);

        // Full width and content height, with a space_medium gap below the view. These params are
        // set on the view itself, before any parent adds it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int marge = getContext().getResources().getDimensionPixelOffset(R.dimen.space_medium);
        params.setMargins(0, 0, 0, marge);
        setLayoutParams(params);

        spotView = (SpotView) findViewById(R.id.spotView);
        spotDescription = (TextView) findViewById(R.id.spotDescription);
    }

    /**
     * spot.text goes both to the SpotView description and to the visible text view.
     */
    public void setSpot(Spot spot) {
        spotView.setNumber(spot.number);
        spotView.setDescription(spot.text);
        spotDescription.setText(spot.text);
    }
}
