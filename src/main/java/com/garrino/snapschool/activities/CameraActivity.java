/*
 * Runs the recognition camera screen: once camera and storage permissions are granted, it builds a
 * Vuforia controller and session, and the session reports back through the VuforiaView methods
 * here (init done or failed, start recognition, show or hide the scan line, target recognized). A
 * recognized marker is resolved by two chained web calls, first to an image id and then to that
 * image's duties, which open the result screen. When no result comes back, or the MovementDetector
 * calls onNoMovementFor3Sec, the photo button and a hint snackbar appear instead, and photos go
 * through PictureRetriever to the image edition screen. The session is paused, resumed and stopped
 * with the activity lifecycle, and those handlers skip the AR calls while the session does not
 * exist.
 */
package com.garrino.snapschool.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.ws.response.DutiesForImageWsResponse;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.data.model.ws.response.ImageIdWsResponse;
import com.garrino.snapschool.recognition.GLView;
import com.garrino.snapschool.recognition.GlobalRenderer;
import com.garrino.snapschool.recognition.MovementDetector;
import com.garrino.snapschool.recognition.MovementDetectorListener;
import com.garrino.snapschool.recognition.VuforiaController;
import com.garrino.snapschool.recognition.VuforiaException;
import com.garrino.snapschool.recognition.VuforiaSession;
import com.garrino.snapschool.recognition.VuforiaView;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.common.PictureRetrieverListener;
import com.garrino.snapschool.ui.widget.CustomSnackbar;
import com.garrino.snapschool.utils.RippleUtils;
import com.vuforia.CameraDevice;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Handle reco View Reco View to do the reco job Different behaviours in order
 * for the user to began a reco. 1 - By simply pushing on the phone on the
 * homework 2 - By using the shutter button in order to take a photo
 */
public class CameraActivity extends BaseActivity implements VuforiaView, MovementDetectorListener, PictureRetrieverListener {

    private static final String TAG = CameraActivity.class.getSimpleName();
    /**
     * Request code that lets onActivityResult tell the result screen's answer apart from
     * PictureRetriever's own results.
     */
    private static final int RECO_RESULTS_REQUEST = 6574;
    /**
     * Request code for the combined camera and storage request, checked in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 101;

    /**
     * Created only in startReco, so it stays null until recognition has started; onResume and
     * onPause check for that.
     */
    private GLView glView;
    /**
     * Null until initFeatures runs, which happens only once both permissions are granted.
     */
    private VuforiaSession vuforiaAppSession;
    private VuforiaController vuforiaController;
    private GlobalRenderer renderer;
    private GestureDetector gestureDetector;
    private LinearLayout rootLayout;
    private FrameLayout bottomActionsLayout;
    private ProgressBar progressBar;
    private View scanLine;
    /**
     * Torch state: it starts off, and each flash click flips it and passes the new value to the
     * camera.
     */
    private boolean flashOn = false;
    private boolean frontCam = false;
    private MovementDetector movementDetector;
    /**
     * Set by hideScanShape(true) so that displayScanShape stops showing the scan line; only the
     * delayed task in onPause sets it back to false.
     */
    private boolean preventRestartScanLine = false;
    private ImageView pictureFab;
    private View square;
    private LinearLayout noInternetLayout;
    private PictureRetriever pictureRetriever;
    /**
     * Kept so onDestroy can cancel a marker lookup that is still running.
     */
    private Subscription recognitionSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        // Both permissions must already be granted; if either is missing, both are requested
        // together and initFeatures waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initFeatures();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Views are bound before any permission handling because the permission dialog and the Vuforia
     * callbacks use them.
     */
    private void initView() {
        setContentView(R.layout.activity_camera);
        initActionBar();
        bindView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == PERMISSIONS_REQUEST) {
            // An interrupted request comes back with no results, which grants nothing.
            boolean access = grantResults.length > 0;
            // A single refusal fails the whole request: camera granted but storage denied leaves
            // access false and shows the dialog.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    access = false;
                }
            }
            if (access) {
                initFeatures();
            } else {
                showPermissionDialog();
            }
        }
    }

    /**
     * Hides the spinner and shows a dialog whose only button closes the activity, since nothing
     * here runs without both permissions.
     */
    private void showPermissionDialog() {
        progressBar.setVisibility(View.GONE);
        new AlertDialog.Builder(this, R.style.AppDialogAlertTheme)
                .setTitle(R.string.missing_permission_title)
                .setMessage(R.string.missing_permission_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Builds the controller, then the session around it, and starts Vuforia initialization in
     * portrait. The retry button on the no-internet panel calls this again, which replaces every
     * object created here with a new one.
     */
    private void initFeatures() {
        vuforiaController = new VuforiaController(this);
        vuforiaAppSession = new VuforiaSession(vuforiaController);
        // Click listeners are set here rather than in bindView because their handlers use
        // pictureRetriever and the camera, which exist only after permissions are granted.
        initClickListeners();
        vuforiaAppSession.initAR(this, Configuration.ORIENTATION_PORTRAIT);
        gestureDetector = new GestureDetector(this, new FocusGestureListener());
        movementDetector = new MovementDetector(this, this);
        pictureRetriever = new PictureRetriever(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without the permissions the features, and so the detector, were never created.
        return gestureDetector != null ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    /**
     * Turns a single tap anywhere on the screen into a delayed auto-focus request.
     */
    private class FocusGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Each tap posts its own delayed task on this handler, so several quick taps queue several
         * focus triggers.
         */
        private final Handler autofocusHandler = new Handler();

        /**
         * Returning true marks the down event as handled, so onTouchEvent reports the touch as
         * consumed.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Triggers an auto-focus after 1 second
            autofocusHandler.postDelayed(new Runnable() {
                public void run() {
                    CameraDevice.getInstance().setFocusMode(
                            CameraDevice.FOCUS_MODE.FOCUS_MODE_TRIGGERAUTO);
                }
            }, 1000L);

            return true;
        }
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
    }

    private void bindView() {
        rootLayout = (LinearLayout) findViewById(R.id.camera_overlay_layout);
        // The overlay starts black and turns transparent only in startReco, once the camera view
        // has been added behind it.
        rootLayout.setBackgroundColor(Color.BLACK);
        bottomActionsLayout = (FrameLayout) findViewById(R.id.bottom_actions_layout);
        progressBar = (ProgressBar) findViewById(R.id.main_progress);
        scanLine = findViewById(R.id.scan_line);
        // Hidden until the session calls displayScanShape.
        scanLine.setVisibility(View.GONE);
        pictureFab = (ImageView) findViewById(R.id.pictureFab);
        RippleUtils.addRipple(pictureFab, R.color.takePictureRipple);
        square = findViewById(R.id.square);
        noInternetLayout = (LinearLayout) findViewById(R.id.noInternetLayout);
        // Retry after a failed Vuforia init reruns the whole initFeatures sequence.
        findViewById(R.id.refreshNoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initFeatures();
            }
        });
    }

    private void initClickListeners() {
        pictureFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureRetriever.takePhoto();
            }
        });

        findViewById(R.id.flash).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flashOn = !flashOn;
                        CameraDevice.getInstance().setFlashTorchMode(flashOn);
                    }
                });
    }

    /**
     * Builds the GL surface and its renderer, which draws using the session and the controller;
     * only startReco calls this.
     */
    private void initGlView() {
        glView = new GLView(this);
        glView.init(16, 0);
        renderer = new GlobalRenderer(vuforiaAppSession, this, vuforiaController);
        glView.setRenderer(renderer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when permissions were refused, so there is nothing to resume.
        if (vuforiaAppSession != null) {
            try {
                vuforiaAppSession.resumeAR();
            } catch (VuforiaException e) {
                Log.e(TAG, e.getString());
            }

            // Only exists once startReco has run.
            if (glView != null) {
                glView.setVisibility(View.VISIBLE);
                glView.onResume();
            }
        }
    }

    // Called whenever the device orientation or screen resolution changes
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (vuforiaAppSession != null) {
            vuforiaAppSession.onConfigurationChanged();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session is paused and the GL view hidden at once; 300 ms later the task below clears
        // the scan-line block, hides the photo button and stops movement detection. It is posted
        // only when the session exists, so movementDetector has been created too.
        if (vuforiaAppSession != null) {
            try {
                vuforiaAppSession.pauseAR();
            } catch (VuforiaException e) {
                Log.e(TAG, e.getString());
            }
            if (glView != null) {
                glView.setVisibility(View.INVISIBLE);
                glView.onPause();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    preventRestartScanLine = false;
                    pictureFab.setVisibility(View.GONE);
                    movementDetector.unRegisterListener();
                }
            }, 300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first stops a lookup still in flight from delivering results to this finished
        // activity.
        if (recognitionSubscription != null) {
            recognitionSubscription.unsubscribe();
        }
        // Calling stopAR will stop reco
        if (vuforiaAppSession != null) {
            try {
                vuforiaAppSession.stopAR();
            } catch (VuforiaException e) {
                Log.e(TAG, e.getString());
            }

            // Garbage collector, in case
            System.gc();
        }
    }

    @Override
    public void displayScanShape() {
        // Both the view change and the registration are posted to the UI thread, so callers on
        // other threads are handled. Movement detection runs only while the scan line is shown.
        if (!preventRestartScanLine) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanLine.setVisibility(View.VISIBLE);
                    movementDetector.registerListener();
                }
            });
        }
    }

    @Override
    public void hideScanShape(final boolean preventRestart) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With preventRestart true, later displayScanShape calls are ignored until onPause
                // resets the flag.
                if (preventRestart) {
                    preventRestartScanLine = true;
                }
                scanLine.setVisibility(View.GONE);
                movementDetector.unRegisterListener();
            }
        });
    }

    @Override
    public void startReco() {
        // Order matters: the GL view is built and added before startAR, and the overlay is brought
        // in front of it and made transparent last, so the camera image shows through the
        // controls.
        initGlView();
        renderer.setActive(true);
        addContentView(glView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        try {
            vuforiaAppSession.startAR(Configuration.ORIENTATION_PORTRAIT);
        } catch (VuforiaException e1) {
            logError(e1.getString());
        }

        // setFocusMode returns false when continuous autofocus is not available; tap-to-focus
        // through FocusGestureListener still works then.
        boolean result = CameraDevice.getInstance().setFocusMode(
                CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);

        if (!result) {
            logError("Unable to enable continuous autofocus");
        }

        rootLayout.bringToFront();
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onInitVuforiaDone() {
        // The no-internet panel may still be showing from an earlier failed init, so a successful
        // retry hides it here.
        noInternetLayout.setVisibility(View.GONE);
        bottomActionsLayout.setVisibility(View.VISIBLE);
        square.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onTargetRecognized(String recognizedImage) {
        // The marker is first mapped to image ids, and only the first entry's platform id is used
        // to fetch duties; that id is paired with the response because the result screen needs
        // both. An empty id list makes get(0) throw, and RxJava routes that to the error callback
        // below. The work runs on a new thread and results are delivered on the main thread. Each
        // recognition replaces the stored subscription, so onDestroy cancels only the latest one.
        recognitionSubscription = DataProvider.MarkerLinkerWS.getImagesByMarker(recognizedImage)
                .flatMap(new Func1<List<ImageIdWsResponse>, Observable<Pair<String, DutiesForImageWsResponse>>>() {
                    @Override
                    public Observable<Pair<String, DutiesForImageWsResponse>> call(List<ImageIdWsResponse> imageIdWsResponses) {
                        final String imageId = imageIdWsResponses.get(0).getPlatformId();
                        return DataProvider.DutyWS.getDutiesByImageId(imageId).map(new Func1<DutiesForImageWsResponse, Pair<String, DutiesForImageWsResponse>>() {
                            @Override
                            public Pair<String, DutiesForImageWsResponse> call(DutiesForImageWsResponse dutiesForImageWsResponse) {
                                return new Pair<>(imageId, dutiesForImageWsResponse);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<String, DutiesForImageWsResponse>>() {
                    @Override
                    public void call(Pair<String, DutiesForImageWsResponse> data) {
                        // A response without an image URL opens nothing and shows no hint either.
                        if (data.second.getImageUrl() != null) {
                            startRecoResultActivity(data.first, data.second.getImageUrl(), DutyItemWSResponse.convertListToDutyList(data.second.getDuties()));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // No result (a failed request, or no image for the marker): a photo is offered instead.
                        pictureFab.setVisibility(View.VISIBLE);
                        showSnackbar();
                    }
                });
    }

    private void startRecoResultActivity(String recognizedImage, String imageUrl, List<Duty> duties) {
        // The duties are copied into an ArrayList for buildIntent; the answer comes back in
        // onActivityResult under RECO_RESULTS_REQUEST.
        startActivityForResult(RecoResultActivity.buildIntent(this, new ArrayList<>(duties), imageUrl, recognizedImage), RECO_RESULTS_REQUEST);
    }

    @Override
    public void onInitVuforiaFail() {
        // Swaps the spinner and viewfinder for the no-internet panel, whose refresh button reruns
        // initFeatures, then stops the session.
        progressBar.setVisibility(View.GONE);
        square.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.VISIBLE);
        try {
            vuforiaAppSession.stopAR();
        } catch (VuforiaException e) {
            Log.e(TAG, e.getString());
        }
        System.gc();
    }

    private void logError(String description) {
    }

    @Override
    boolean needScreenTrackingId() {
        return true;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenScan;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // no op
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    public void onNoMovementFor3Sec() {
        // Switches to the photo route: the button and hint appear, and the scan line is hidden
        // with restart blocked, so it stays hidden until the activity is paused.
        pictureFab.setVisibility(View.VISIBLE);
        showSnackbar();
        hideScanShape(true);
    }

    private void showSnackbar() {
        // Built on the overlay with a custom layout that can be swiped away; the text is set
        // afterwards through the inflated view.
        CustomSnackbar customSnackbar = CustomSnackbar.Builder(this).
                layout(R.layout.custom_snackbar).swipe(true).build(rootLayout);

        TextView textView = (TextView) customSnackbar.getContentView().findViewById(R.id.snackbarText);
        textView.setText(R.string.first_homework_scan);
        customSnackbar.show();
    }

    /**
     * This and getSnackbarContainer serve PictureRetriever, whose snackbars go into the same
     * overlay as the scan hint.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getSnackbarContainer() {
        return rootLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the result screen goes straight to taking a photo. Any other request code
        // goes first to the base class and then to PictureRetriever.
        if (requestCode == RECO_RESULTS_REQUEST) {
            if (resultCode == RESULT_OK) {
                pictureRetriever.takePhoto();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            pictureRetriever.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPictureSelected(ArrayList<Uri> pictureUriList) {
        // Expects a non-empty list; only the first picture is opened for editing.
        startActivity(ImageEditionActivity.buildLaunchIntent(this, pictureUriList.get(0)));
    }
}
