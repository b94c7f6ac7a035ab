/*
 * Loads the picture URI from the launch intent into a crop view, and the crop button starts an
 * asynchronous crop while showing a spinner. The cropped bitmap is handed to PictureRetriever on a
 * separate thread. onPictureSelected, the PictureRetrieverListener callback, hides the spinner and
 * opens DutyEditionActivity with the given URIs.
 */
package com.garrino.snapschool.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.common.PictureRetrieverListener;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;

public class ImageEditionActivity extends BaseActivity implements CropImageView.OnCropImageCompleteListener, PictureRetrieverListener {

    /**
     * Key shared by buildLaunchIntent and onCreate, so the URI written there is the one read back.
     */
    private static final String EXTRA_PICTURE_URI = "EXTRA_PICTURE_URI";
    private View progressBar;
    private PictureRetriever pictureRetriever;

    public static Intent buildLaunchIntent(Context context, Uri pictureUri) {
        Intent intent = new Intent(context, ImageEditionActivity.class);
        intent.putExtra(EXTRA_PICTURE_URI, pictureUri);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_edition);

        progressBar = findViewById(R.id.cropProgressBar);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pictureRetriever = new PictureRetriever(this);
        final CropImageView cropImageView = (CropImageView) findViewById(R.id.crop_image_view);

        // Reads the extra through getExtras, so the activity must be started with an intent that
        // carries extras, as the one from buildLaunchIntent does.
        cropImageView.setImageUriAsync((Uri) getIntent().getExtras()
                .get(EXTRA_PICTURE_URI));
        cropImageView.setOnCropImageCompleteListener(this);

        findViewById(R.id.crop_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop runs asynchronously and reports to onCropImageComplete; the spinner
                // stays up until onPictureSelected hides it.
                cropImageView.getCroppedImageAsync();
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCropImageComplete(CropImageView view, final CropImageView.CropResult result) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pictureRetriever.saveBitmap(result.getBitmap());
            }
        };
        // The bitmap is saved on a new thread so that writing it does not block the UI thread.
        new Thread(runnable).start();
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // no op
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getSnackbarContainer() {
        return findViewById(R.id.image_edition_root);
    }

    @Override
    public void onPictureSelected(final ArrayList<Uri> pictureUriList) {
        // The change is posted through the view so it runs on the UI thread even when the callback
        // arrives from another thread.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

        startActivity(DutyEditionActivity.buildLaunchIntent(ImageEditionActivity.this, pictureUriList));
    }
}
