/*
 * Lets the user place spots on an image and requires every spot to have text before the image is
 * returned. The caller passes the image, its index and the next spot number through buildIntent,
 * and EditableAssetsView does the editing. The spotsFab button runs computeResultImageAndFinish,
 * which either returns the edited image and the original index with RESULT_OK or shows a snackbar
 * when a spot lacks text. The edited image is saved in onSaveInstanceState and restored in
 * bindView, so a recreated activity resumes from the edits rather than from the intent image.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.ui.assetsEdition.EditableAssetsView;
import com.garrino.snapschool.ui.widget.CustomSnackbar;

public class SpotsActivity extends BaseActivity {
    /**
     * Input keys are private so that only buildIntent writes them; the *_RESULT keys are public
     * for the caller that reads the result data.
     */
    private static final String EXTRA_IMAGE = "EXTRA_IMAGE";
    public static final String EXTRA_IMAGE_RESULT = "EXTRA_IMAGE_RESULT";
    private static final String EXTRA_INDEX = "EXTRA_INDEX";
    public static final String EXTRA_INDEX_RESULT = "EXTRA_INDEX_RESULT";
    private static final String EXTRA_NEXT_SPOT_NUMBER = "EXTRA_NEXT_SPOT_NUMBER";

    private static final String SAVED_IMAGE = "SAVED_IMAGE";

    private EditableAssetsView editionArea;

    private int nextSpotNumber;

    public static Intent buildIntent(Context context, Image image, int index, int nextSpotNumber) {
        Intent intent = new Intent(context, SpotsActivity.class);
        intent.putExtra(EXTRA_IMAGE, image);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_NEXT_SPOT_NUMBER, nextSpotNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spots);

        // Defaults to 1 when the extra is absent. It must be read before bindView, which passes it
        // to the edition view.
        nextSpotNumber = getIntent().getIntExtra(EXTRA_NEXT_SPOT_NUMBER, 1);

        bindView(savedInstanceState);

        // The hint snackbar appears only on first creation, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) {
            showSnackbar(getString(R.string.add_dots_toast_message));
        }
    }

    private void bindView(Bundle savedInstanceState) {
        editionArea = (EditableAssetsView) findViewById(R.id.spotsEditionView);
        editionArea.setNextSpotNumber(nextSpotNumber);

        // On a fresh start the image comes from the intent; after recreation it comes from
        // SAVED_IMAGE, so edits made before recreation survive.
        if (savedInstanceState == null) {
            editionArea.setImage((Image) getIntent().getParcelableExtra(EXTRA_IMAGE));
        } else {
            editionArea.setImage((Image) savedInstanceState.getParcelable(SAVED_IMAGE));
        }

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editionArea.cancel();
            }
        });
        findViewById(R.id.spotsFab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                computeResultImageAndFinish();
            }
        });
    }

    private void computeResultImageAndFinish() {
        Image resultImage = editionArea.getImage();
        if (checkSpotsDescriptions(resultImage)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_IMAGE_RESULT, resultImage);
            // Echoes the index given to buildIntent, or -1 if none was given, so the caller can
            // tell which image the result belongs to.
            data.putExtra(EXTRA_INDEX_RESULT, getIntent().getIntExtra(EXTRA_INDEX, -1));
            setResult(RESULT_OK, data);

            finish();
        } else {
            showSnackbar(getString(R.string.missing_description_for_spots));
        }
    }

    /**
     * Returns true for an image without spots, and otherwise false as soon as one spot's text is
     * null or empty. Example: spots with texts "a" and "" give false at the second spot.
     */
    private boolean checkSpotsDescriptions(Image resultImage) {
        boolean result = true;

        if (resultImage.hasSpots()) {
            for (Spot spot : resultImage.getSpots()) {
                if (TextUtils.isEmpty(spot.text)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // Nothing to do here
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    /**
     * Builds a new swipeable snackbar from the custom layout on each call, attaches it to
     * spotsActivityContent and writes message into its text view.
     */
    public void showSnackbar(String message) {
        CustomSnackbar snackbar = CustomSnackbar.Builder(this)
                .layout(R.layout.custom_snackbar)
                .swipe(true)
                .build(findViewById(R.id.spotsActivityContent));
        ((TextView) snackbar.getContentView().findViewById(R.id.snackbarText)).setText(message);
        snackbar.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(SAVED_IMAGE, editionArea.getImage());
        super.onSaveInstanceState(outState);
    }
}
