/*
 * Bottom sheet for editing one spot's description. newInstance puts the spot number and current
 * text in the arguments; onCreateView inflates the layout, asks for the keyboard and fills the
 * badge and field. When the editor action fires, the text is passed with the number to the
 * Listener given to setListener, and the sheet closes.
 */
package com.garrino.snapschool.ui.assetsEdition;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class SpotDescriptionEditDialog extends BottomSheetDialogFragment {

    public static final String TAG = SpotDescriptionEditDialog.class.getSimpleName();

    private static final String ARG_NUMBER = "ARG_NUMBER";
    private static final String ARG_TEXT = "ARG_TEXT";

    private EditText editText;
    private LinearLayout descriptionLayout;
    private SpotView spotImage;

    /**
     * Held only in a field, not in the arguments, so an instance without a call to setListener
     * passes nothing on and just closes.
     */
    private Listener listener;

    public static SpotDescriptionEditDialog newInstance(int spotNumber, String spotDescription) {

        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER, spotNumber);
        args.putString(ARG_TEXT, spotDescription);

        SpotDescriptionEditDialog fragment = new SpotDescriptionEditDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        descriptionLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.view_spot_description_edit_dialog, container, false);

        // Asks for the soft keyboard to open as the sheet appears so the user can type at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        bindView();

        return descriptionLayout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void bindView() {
        editText = descriptionLayout.findViewById(R.id.spotDescriptionEditText);
        spotImage = descriptionLayout.findViewById(R.id.spotImage);

        // The number is read back from the badge when reporting, so the listener gets the number
        // the dialog was created with.
        spotImage.setNumber(getArguments().getInt(ARG_NUMBER));
        spotImage.setActive(true);

        editText.setText(getArguments().getString(ARG_TEXT));

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onSpotTextChanged(spotImage.getNumber(), editText.getText().toString());
                }

                dismiss();
                // Returning false leaves the action unconsumed, so its default handling still runs
                // after the sheet is dismissed.
                return false;
            }
        });
    }

    /**
     * Receives the edited text for a spot number; EditableAssetsView stores it and updates the
     * matching views.
     */
    public interface Listener {
        void onSpotTextChanged(int spotNumber, String spotText);
    }
}
