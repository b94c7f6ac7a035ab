/*
 * Bottom sheet that shows one spot's number badge and its description without allowing edits.
 * newInstance stores both in the fragment arguments, and onCreateView inflates the layout and
 * fills the badge and text from them.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class SpotDescriptionDialog extends BottomSheetDialogFragment {

    public static final String TAG = SpotDescriptionDialog.class.getSimpleName();

    private static final String ARG_NUMBER = "ARG_NUMBER";
    private static final String ARG_TEXT = "ARG_TEXT";

    private TextView textView;
    private LinearLayout descriptionLayout;
    private SpotView spotImage;

    /**
     * Values go in the arguments bundle, which the fragment manager keeps if the fragment is
     * recreated, unlike plain fields.
     */
    public static SpotDescriptionDialog newInstance(int spotNumber, String spotDescription) {

        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER, spotNumber);
        args.putString(ARG_TEXT, spotDescription);

        SpotDescriptionDialog fragment = new SpotDescriptionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is the whole sheet's content; bindView reads the arguments, so the
        // fragment must come from newInstance.
        descriptionLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_spot_description_dialog, container, false);

        bindView();

        return descriptionLayout;
    }

    private void bindView() {
        textView = descriptionLayout.findViewById(R.id.spotDescriptionTextView);
        spotImage = descriptionLayout.findViewById(R.id.spotImage);

        spotImage.setNumber(getArguments().getInt(ARG_NUMBER));
        // The badge is always drawn in its active style, matching the spots that can open this
        // dialog.
        spotImage.setActive(true);

        textView.setText(getArguments().getString(ARG_TEXT));

    }

}
