/*
 * Shows one Image in a zoomable, rotatable view on a pager page and lets the user open
 * SpotsActivity to edit its spots. onCreate reads the image, its position and the edit flag from
 * the arguments built by buildBundle. onCreateView hands the image to the view, and the view's
 * load callback hides the progress bar. When the host activity implements NextSpotNumberManager,
 * it acts as the shared counter of spot numbers. That counter's value is passed to SpotsActivity
 * and, on a successful result, is raised past the highest spot number of the updated image.
 */
package com.garrino.snapschool.ui.media.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.SpotsActivity;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.ui.assetsEdition.AssetsView;
import com.garrino.snapschool.ui.assetsEdition.AssetsViewScaleType;
import com.garrino.snapschool.ui.assetsEdition.RotaryZoomableAssetsView;

public class PhotoFragment extends Fragment implements AssetsView.Listener {

	private static final String BUNDLE_IMAGE = "BUNDLE_IMAGE";
	private static final String BUNDLE_INDEX = "BUNDLE_INDEX";
	private static final String BUNDLE_CAN_EDIT = "BUNDLE_CAN_EDIT";
	/**
	 * Request code matched in onActivityResult to pick out results coming back from SpotsActivity.
	 */
	private static final int SPOTS_ACTIVITY_REQUEST = 9785;

	// item on screen layout
	private ProgressBar progressBar;
	private RotaryZoomableAssetsView photoView;

	private Image image;
	// need to know next spot available number to affect spots number correctly
	private NextSpotNumberManager nextSpotNumberManager;
	private boolean canEdit;
	/**
	 * -1 means no position was given; the spots menu is then never inflated.
	 */
	private int index = -1;

	/**
	 * Full form used by the pager adapter. The one-argument form leaves index and the edit flag
	 * absent, so onCreate falls back to -1 and false.
	 */
	public static Bundle buildBundle(final Image image, final int index, final boolean canEditImageAssets) {
		Bundle result = buildBundle(image);
        result.putInt(BUNDLE_INDEX, index);
        result.putBoolean(BUNDLE_CAN_EDIT, canEditImageAssets);
        return result;
    }

    public static Bundle buildBundle(final Image image) {
        Bundle result = new Bundle();
        result.putParcelable(BUNDLE_IMAGE, image);
        return result;
    }

    /**
     * Implemented by the host activity so that every photo page draws spot numbers from one
     * counter.
     */
    public interface NextSpotNumberManager {
        /**
         * @return
         *	    next spot number available
         */
        int getNextSpotNumber();

        /**
         * Define next spot number available
         *
         * @param nextSpotNumber
         *      next spot number
         */
        void setNextSpotNumber(int nextSpotNumber);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            image = getArguments().getParcelable(BUNDLE_IMAGE);
            index = getArguments().getInt(BUNDLE_INDEX, -1);
            canEdit = getArguments().getBoolean(BUNDLE_CAN_EDIT, false);
        }

        // Editing needs the counter, so a host without it forces canEdit off whatever the argument
        // said.
        if (getActivity() instanceof NextSpotNumberManager) {
            nextSpotNumberManager = (NextSpotNumberManager) getActivity();
        } else {
            // if cannot manage next number spot, do not authorize adding new spots
            canEdit = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_photo, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        photoView = (RotaryZoomableAssetsView) rootView.findViewById(R.id.imageView);
        photoView.setListener(this);
        photoView.setScaleType(AssetsViewScaleType.FIT_IMAGE_WITH_SPOTS);
        photoView.setImage(image);
        return rootView;
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // The spots menu appears only when editing is allowed and an index is known; the rotation
        // menu is always offered.
        if (canEdit && index != -1) {
            inflater.inflate(R.menu.assets_menu, menu);
        }
        inflater.inflate(R.menu.photo_rotation, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
            case R.id.spotsMenu:
                if (nextSpotNumberManager != null) {
                    startActivityForResult(SpotsActivity.buildIntent(getContext(), image, index, nextSpotNumberManager.getNextSpotNumber()), SPOTS_ACTIVITY_REQUEST);
                    result = true;
				}
				break;
			case R.id.rotateImage:
				// Rotates a quarter turn backwards. Adding 360 keeps the sum non-negative, so 0
				// becomes 270 and 90 becomes 0.
				photoView.setOrientation((photoView.getOrientation() + 360 - 90) % 360);
                result = true;
        }
		return result;
	}

    @Override
    public void onImageLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a missing counter, go to the default handling; a cancelled spots
        // result is ignored.
        if (requestCode != SPOTS_ACTIVITY_REQUEST || nextSpotNumberManager == null) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == Activity.RESULT_OK) {
			final Image imageTmp = data.getParcelableExtra(SpotsActivity.EXTRA_IMAGE_RESULT);
			final int index = data.getIntExtra(SpotsActivity.EXTRA_INDEX_RESULT, -1);
			// Only the spots of the returned image are copied into the current one; the returned
			// index is only checked to be non-negative.
			if (imageTmp != null && index >= 0) {
				image.setSpots(imageTmp.getSpots());
				int max = image.computeMaxSpotNumber();
				// Keeps the counter above every used number: if the highest spot is 4 and the
				// counter is 3, the counter becomes 5; a counter already at 6 is left alone.
				if (max >= nextSpotNumberManager.getNextSpotNumber()) {
					nextSpotNumberManager.setNextSpotNumber(max + 1);
				}
				// Sets the image again so the view redraws the new spots.
				photoView.setImage(image);
			}
        }
    }
}
