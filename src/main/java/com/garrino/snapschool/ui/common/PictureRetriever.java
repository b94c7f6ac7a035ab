package com.garrino.snapschool.ui.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.garrino.snapschool.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Manage the photo capture from the camera or the gallery
 */
public class PictureRetriever {

    private static final String STATE_PHOTO_URI = "STATE_PHOTO_URI";

    /**
     * These request codes are matched in onActivityResult; any other code returns false so the
     * caller can handle it.
     */
    private static final int CODE_PHOTO_CAPTURE = 1;
    private static final int CODE_PHOTO_GALLERY = 2;

    /**
     * Compared in onRequestPermissionsResult to resume the photo capture after the permission
     * prompt.
     */
    private static final int PERMISSIONS_REQUEST = 231;

    /**
     * Set by createImageFile and read when the camera result arrives, which may be after the
     * activity was recreated.
     */
    private Uri cameraPictureUri;

    private PictureRetrieverListener listener;

    /**
     * Create a new picture retriever
     *
     * @param listener Listener informed when a photo has been selected
     */
    public PictureRetriever(PictureRetrieverListener listener) {
        this.listener = listener;
    }

    public void getPictureFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Multiple selection exists only from API 18; older devices return a single Uri
            // through getData.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        listener.getActivity().startActivityForResult(i, CODE_PHOTO_GALLERY);
    }

    /**
     * Takes a photo with the default camera app (and set the photo to cameraPictureUri),
     * requesting the needed permissions first if they are missing
     */
    public void takePhoto() {
        // Both permissions are required. When either is missing, both are requested, and
        // onRequestPermissionsResult calls doTakePhoto once all are granted.
        if (ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(listener.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            doTakePhoto();
        } else {
            ActivityCompat.requestPermissions(listener.getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
        }
    }

    private void doTakePhoto() {
        Activity activity = listener.getActivity();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Snackbar.make(listener.getSnackbarContainer(), R.string.errorCreatingFile, Snackbar.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // cameraPictureUri was just set by createImageFile, so the camera app writes into
                // that file.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPictureUri);
                activity.startActivityForResult(takePictureIntent, CODE_PHOTO_CAPTURE);
            }
        } else {
            Snackbar.make(listener.getSnackbarContainer(), R.string.errorNoCamera, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called at the saved state creation.
     *
     * @param outState The saved state
     */
    public void onSaveInstanceState(Bundle outState) {
        if (cameraPictureUri != null) {
            // The camera app can cause this activity to be destroyed; without saving, the result
            // would find a null Uri and be treated as cancelled.
            outState.putParcelable(STATE_PHOTO_URI, cameraPictureUri);
        }
    }

    /**
     * Must be called at the restore state creation.
     *
     * @param savedInstanceState The saved state
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PHOTO_URI)) {
            cameraPictureUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
        }
    }

    /**
     * Must be called at activity result.
     *
     * @return true if the request code was handled, false otherwise.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean requestCodeHandled = true;

        switch (requestCode) {
            case CODE_PHOTO_CAPTURE:
                onActivityPhotoCaptureResult(resultCode);
                break;
            case CODE_PHOTO_GALLERY:
                onActivityPhotoGalleryResult(resultCode, data);
                break;
            default:
                requestCodeHandled = false;
                break;
        }

        return requestCodeHandled;
    }

    private void onActivityPhotoCaptureResult(int resultCode) {
        // A null Uri, for example when state was not restored, is handled like a cancellation.
        if (resultCode == Activity.RESULT_OK && cameraPictureUri != null) {
            addPictureToSystemMedias();
            ArrayList<Uri> pictures = extractSinglePicture(cameraPictureUri);
            listener.onPictureSelected(pictures);
        } else {
            // Deletes the file created before launching the camera, so cancelled shots leave no
            // empty file behind.
            cancelPhotoCreation();
        }
    }

    private void onActivityPhotoGalleryResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> pictures = extractPictures(data);
            // The listener is never called with an empty list.
            if (!pictures.isEmpty()) {
                listener.onPictureSelected(pictures);
            }
        }
    }

    private void cancelPhotoCreation() {
        if (cameraPictureUri != null) {
            File file = new File(cameraPictureUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private ArrayList<Uri> extractPictures(Intent data) {
        // ClipData is present when several images were picked; otherwise the single Uri comes from
        // getData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) {
            return extractMultiplePictures(data.getClipData());
        } else {
            return extractSinglePicture(data.getData());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private ArrayList<Uri> extractMultiplePictures(ClipData clipData) {
        int nbUri = clipData.getItemCount();
        ArrayList<Uri> result = new ArrayList<>(nbUri);
        for (int i = 0; i < nbUri; i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            // Items carrying no Uri are skipped, so the result may hold fewer entries than
            // getItemCount.
            if (uri != null) {
                result.add(uri);
            }
        }
        return result;
    }

    private ArrayList<Uri> extractSinglePicture(Uri uri) {
        ArrayList<Uri> result = new ArrayList<>(1);
        if (uri != null) {
            result.add(uri);
        }
        return result;
    }

    private void addPictureToSystemMedias() {
        // add picture to system galery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(cameraPictureUri);
        listener.getActivity().sendBroadcast(mediaScanIntent);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "snapSchool");
        // The mkdirs result is ignored; if the directory is still missing, createTempFile throws
        // IOException.
        storageDir.mkdirs();

        // createTempFile adds a unique part after the timestamp prefix, so two files created in
        // the same second get different names.
        File image = File.createTempFile(
                timeStamp,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Every call replaces cameraPictureUri, including calls from saveBitmap.
        cameraPictureUri = Uri.fromFile(image);

        return image;
    }

    public void saveBitmap(Bitmap bitmap) {
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            Snackbar.make(listener.getSnackbarContainer(), R.string.errorCreatingFile, Snackbar.LENGTH_SHORT).show();
        }

        if (photoFile != null) {
            FileOutputStream out;
            try {
                out = new FileOutputStream(photoFile);
                // PNG is lossless, so the quality value 85 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.close();

                addPictureToSystemMedias();

                // Reuses the Uri just set by createImageFile and passes it as a one-element list.
                listener.onPictureSelected(extractSinglePicture(cameraPictureUri));

            } catch (IOException e) {
                photoFile.delete();
                Snackbar.make(listener.getSnackbarContainer(), R.string.errorCreatingFile, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must be called at the result for permissions requested.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // A single denied entry is enough to refuse the capture, and an interrupted request, with
            // no entries, grants nothing.
            boolean access = grantResults.length > 0;
            for (int permission : grantResults) {
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    access = false;
                }
            }

            if (access) {
                doTakePhoto();
            } else {
                // The dialog only informs the user; the capture is not retried.
                new AlertDialog.Builder(listener.getActivity(), R.style.AppDialogAlertTheme)
                        .setTitle(R.string.missing_permission_title)
                        .setMessage(R.string.missing_permission_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

}
