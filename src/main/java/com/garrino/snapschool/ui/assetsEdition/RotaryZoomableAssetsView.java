/*
 * Shows an image's spots read-only, letting the user zoom the edition area and turn it to a set
 * orientation. setOrientation rotates the whole area and rotates each spot view back by the same
 * angle, so spot numbers stay upright on screen. Tapping an active spot opens a
 * SpotDescriptionDialog with that spot's text taken from the image.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;

import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.util.List;

/**
 * Needs to be hosted in an {@link AppCompatActivity} to show a {@link SpotDescriptionDialog}
 */
public class RotaryZoomableAssetsView extends AssetsView {

    /**
     * Rotation of the edition area in degrees, applied by setOrientation.
     */
    private int orientation = 0;

    public RotaryZoomableAssetsView(@NonNull Context context) {
        this(context, null);
    }

    public RotaryZoomableAssetsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public RotaryZoomableAssetsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        enableScaling();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;

        rotate();
    }

    private void rotate() {
        editionArea.setRotation(orientation);
        // Counter-rotating children cancels the area's turn for each spot: at 90 the area turns 90
        // and each spot -90, so it is drawn upright. Child 0 is skipped.
        for (int i = 1; i < editionArea.getChildCount(); i++) {
            SpotView spotView = (SpotView) editionArea.getChildAt(i);
            spotView.setRotation(orientation * -1);
        }
    }

    private void enableScaling() {
        // Gestures here only zoom; panning and rotation by touch are turned off, so the angle
        // comes only from setOrientation.
        MultiTouchListener scaleListener = new MultiTouchListener(getContext(), editionArea, false);
        scaleListener.setRotateEnabled(false);
        scaleListener.setTranslateEnabled(false);
        editionArea.setOnTouchListener(scaleListener);
    }

    @Override
    protected void onSpotsCreated(List<SpotView> spotViews) {
        super.onSpotsCreated(spotViews);

        for (final SpotView spotView : spotViews) {
            spotView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only active spots open the description.
                    if (v instanceof SpotView && ((SpotView) v).isActive()) {
                        showDialog(spotView.getNumber());
                    }
                }
            });
        }
    }

    private void showDialog(int spotNumber) {
        // The host must be an AppCompatActivity; the text comes from the image's spot with this
        // number.
        final SpotDescriptionDialog dialog = SpotDescriptionDialog.newInstance(spotNumber, DutyImageUtilsKt.getSpotByNumber(image, spotNumber).text);
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), SpotDescriptionDialog.TAG);
    }


}
