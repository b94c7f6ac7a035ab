/*
 * Callbacks PictureRetriever uses to reach its host: the activity it launches from, the snackbar
 * view for errors, and the receiver of the picked image URIs.
 */
package com.garrino.snapschool.ui.common;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;

/**
 * Listener for PictureRetriever.
 */
public interface PictureRetrieverListener {
    void onPictureSelected(ArrayList<Uri> uris);

    View getSnackbarContainer();

    Activity getActivity();
}
