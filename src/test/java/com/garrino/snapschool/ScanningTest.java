/*
 * Drives the camera scanning flow end to end in Robolectric. Each test signs in, opens the camera
 * screen from the main screen, then feeds it a recognised target, a sensor reading, a permission
 * answer or a network change, and checks the screens, dialogs and services that follow. openCamera
 * grants the two permissions and waits for the camera's bottom actions, so tests start from a
 * camera that finished its setup. scan puts a target in view, runs the main looper and starts the
 * results screen from a parcelled copy of the camera's intent. postDutyOnImage and dutiesOnImage
 * call the duty web service directly to prepare and check server state, and resetCamera clears
 * CameraDevice state after each test.
 */
package com.garrino.snapschool;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.activities.CameraActivity;
import com.garrino.snapschool.activities.DutyDetailActivity;
import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.activities.ImageEditionActivity;
import com.garrino.snapschool.activities.RecoResultActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.garrino.snapschool.ui.widget.StudyInputWithImage;
import com.garrino.snapschool.ui.widget.SubjectInputWithImage;
import com.garrino.snapschool.ui.widget.TimestampInputWithImage;
import com.garrino.snapschool.utils.MultipartUtils;
import com.google.gson.Gson;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    /**
     * A book page known to the marker linker: its EAN is the target's name.
     */
    private static final String PAGE_1 = "9782091878712";

    /**
     * Set in setUp for every test; used for string resources, system services and Robolectric
     * permission grants.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The app is pointed at the backend before signing in, so every test starts signed in as
        // the same user against the same server.
        app = RuntimeEnvironment.getApplication();
        AppRun.pointAppAtBackend();
        AppRun.signIn("scanner");
    }

    /**
     * CameraDevice keeps its target and started state outside any activity, and Robolectric keeps
     * static state between tests, so without this reset a later test could open a camera that
     * already sees a page.
     */
    @After
    public void resetCamera() {
        CameraDevice.setTargetInView(null);
        CameraDevice.getInstance().stop();
    }

    @Test
    public void scanningAPageShowsItsImageAndLinkedDuties() {
        // One duty on image 1 makes the results title read with a count of 1; the test relies on
        // PAGE_1's image having id 1, which aDutyAddedForThePageKeepsThePageImage also checks.
        postDutyOnImage(1, "Fractions");
        RecoResultActivity results = scan(openCamera(), PAGE_1);
        assertEquals(app.getString(R.string.linked_duties_title, 1), ((TextView) results.findViewById(R.id.resultsFoundTitle)).getText().toString());
        assertTrue(AppRun.visibleTexts(results).contains("Fractions"));
        // The page image loads asynchronously, so the test polls until the ImageView holds a
        // TransitionDrawable instead of asserting at once.
        AppRun.waitUntil(() -> ((ImageView) results.findViewById(R.id.targetImage)).getDrawable() instanceof TransitionDrawable);
    }

    @Test
    public void aPageUnknownToTheMarkerLinkerOffersAPhoto() {
        CameraActivity camera = openCamera();
        // A target other than PAGE_1; 100 ms of looper time lets the camera act on it.
        CameraDevice.setTargetInView("0000000000000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The photo button appears instead of a results screen, and the null check below confirms
        // that no activity was started.
        AppRun.waitUntil(() -> camera.findViewById(R.id.pictureFab).isShown());
        assertTrue(AppRun.visibleTexts(camera).contains(app.getString(R.string.first_homework_scan)));
        assertNull(shadowOf(camera).peekNextStartedActivity());
    }

    @Test
    public void aLinkedDutyOpensFromTheResults() {
        postDutyOnImage(1, "Fractions");
        RecoResultActivity results = scan(openCamera(), PAGE_1);
        ((RecyclerView) results.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // AppRun.next returns the activity that the click started, here the duty detail for the
        // only row.
        Activity detail = AppRun.next(results);
        assertTrue(detail instanceof DutyDetailActivity);
        // The detail screen fills its texts after a request, so the title is polled for.
        AppRun.waitUntil(() -> AppRun.visibleTexts(detail).contains("Fractions"));
    }

    @Test
    public void aDutyAddedForThePageKeepsThePageImage() {
        RecoResultActivity results = scan(openCamera(), PAGE_1);
        results.findViewById(R.id.addDuty).performClick();
        // The add button on the results screen opens the duty edition for the scanned page.
        DutyEditionActivity edition = (DutyEditionActivity) AppRun.next(results);
        ((InputWithImage) edition.findViewById(R.id.editionTitle)).setText("Page 12");
        ((TimestampInputWithImage) edition.findViewById(R.id.editionExpiry)).setSavedDate(String.valueOf(System.currentTimeMillis() / 1000 + 86400));
        ((StudyInputWithImage) edition.findViewById(R.id.editionLevel)).setText("GCSE");
        ((SubjectInputWithImage) edition.findViewById(R.id.editionSubject)).setText("Maths");
        // The subject input turns the typed name into its save value asynchronously, so validating
        // waits until that value is "20", the same subject value postDutyOnImage sends.
        AppRun.waitUntil(() -> ((SubjectInputWithImage) edition.findViewById(R.id.editionSubject)).getSaveValue().equals("20"));
        edition.findViewById(R.id.editionValidate).performClick();
        // Validation shows a confirmation dialog, and its positive button starts the upload.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveBtn).performClick();
        // Robolectric records started services without running them, so the test builds
        // UploadService from the recorded intent and runs one start command itself.
        Intent upload = shadowOf(edition).getNextStartedService();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        // The upload finishes in the background, so the server is polled until image 1 has exactly
        // one duty.
        AppRun.waitUntil(() -> dutiesOnImage(1).size() == 1);
        // The new duty's first image is the page image (id 1), not a new photo.
        assertEquals(1, dutiesOnImage(1).get(0).images.get(0).getId());
    }

    @Test
    public void aWrongRecognitionGoesBackToTheCameraWhichTakesAPhoto() {
        // Registers an app that answers image capture, so the camera's capture intent resolves
        // later in this test.
        AppRun.registerCameraApp();
        CameraActivity camera = openCamera();
        RecoResultActivity results = scan(camera, PAGE_1);
        // Pausing the camera, as happens when the results screen covers it, must stop the camera
        // device.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(camera);
        assertFalse(CameraDevice.getInstance().isStarted());
        // Reporting a wrong recognition asks for confirmation in a dialog, whose positive button
        // finishes the results screen.
        results.findViewById(R.id.reportWrongReco).performClick();
        AppRun.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositiveBtn).performClick();
        assertTrue(results.isFinishing());
        // Hands the results screen's result back to the camera as the framework would, before
        // resuming it.
        shadowOf(camera).receiveResult(results.getIntent(), shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(camera);
        // On resume the camera restarts and, given that result, launches image capture.
        assertTrue(CameraDevice.getInstance().isStarted());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).getNextStartedActivity().getAction());
    }

    @Test
    public void stillForThreeSecondsOffersAPhotoWhichGoesToCropAndEdition() throws Exception {
        AppRun.registerCameraApp();
        // The camera listens to the accelerometer, so the test adds one to Robolectric's sensor
        // manager before opening it.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraActivity camera = openCamera();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One reading at about 9.8 on z, the device lying flat; no further events follow.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1).setValues(new float[]{0f, 0.1f, 9.8f}).build());
        // Three seconds with no new reading count as holding still, which shows the photo button
        // and the first-scan hint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View pictureFab = camera.findViewById(R.id.pictureFab);
        assertTrue(pictureFab.isShown());
        assertTrue(AppRun.visibleTexts(camera).contains(app.getString(R.string.first_homework_scan)));

        pictureFab.performClick();
        // The capture intent carries the file Uri where the photo must be written.
        Intent photo = shadowOf(camera).getNextStartedActivity();
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No real camera app runs, so the test writes a 40 by 30 picture at that path before
        // returning RESULT_OK with no data.
        AppRun.picture(new File(output.getPath()), 40, 30);
        shadowOf(camera).receiveResult(photo, Activity.RESULT_OK, null);
        // A successful capture opens the crop screen, whose image view is polled until the picture
        // is drawn.
        ImageEditionActivity crop = (ImageEditionActivity) AppRun.next(camera);
        AppRun.waitUntil(() -> ((ImageView) crop.findViewById(R.id.crop_image_view)).getDrawable() != null);
        crop.findViewById(R.id.crop_fab).performClick();
        // Cropping works asynchronously, so the test polls until the crop screen starts the duty
        // edition.
        AppRun.waitUntil(() -> shadowOf(crop).peekNextStartedActivity() != null);
        DutyEditionActivity edition = (DutyEditionActivity) AppRun.next(crop);
        // The cropped photo and the add tile.
        assertEquals(2, ((RecyclerView) edition.findViewById(R.id.editionImageList)).getAdapter().getItemCount());
    }

    @Test
    public void refusingTheCameraPermissionClosesTheScreenAfterADialog() {
        // No permissions are granted in this test, so the camera screen asks for them on opening.
        Activity main = AppRun.launch();
        main.findViewById(R.id.take_picture_btn).performClick();
        CameraActivity camera = (CameraActivity) AppRun.next(main);
        // The permissions the camera asked for; both grant arrays below hold two results, one per
        // permission asked.
        String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
        // Refused, its dialog cancelled: a touch on the screen is harmless.
        camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Cancelling the refusal dialog leaves the screen open, and the touch that follows must
        // not fail.
        ShadowDialog.getLatestDialog().cancel();
        camera.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A second answer with one of the two permissions still refused shows an AlertDialog whose
        // positive button closes the camera screen.
        camera.onRequestPermissionsResult(shadowOf(camera).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The finish happens on the looper, so the queue is run before the check.
        AppRun.idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aFailingInitShowsTheRetryPanelWhichRetries() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Activity main = AppRun.launch();
        // The main screen launches while connected; only the camera's setup meets the missing
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Permissions are granted so the camera's setup reaches its network step instead of asking
        // for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.take_picture_btn).performClick();
        CameraActivity camera = (CameraActivity) AppRun.next(main);
        // The failed setup shows the no-internet panel and keeps the bottom actions hidden.
        AppRun.waitUntil(() -> camera.findViewById(R.id.noInternetLayout).isShown());
        assertFalse(camera.findViewById(R.id.bottom_actions_layout).isShown());

        // With the connection back, the retry button runs the setup again, which shows the bottom
        // actions and hides the panel.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        camera.findViewById(R.id.refreshNoInternet).performClick();
        AppRun.waitUntil(() -> camera.findViewById(R.id.bottom_actions_layout).isShown());
        assertFalse(camera.findViewById(R.id.noInternetLayout).isShown());
    }

    /**
     * Grants both permissions, launches from the main screen's photo button, and returns only once
     * the bottom actions show, which the failing-init test shows happens only after setup
     * succeeds.
     */
    private CameraActivity openCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity main = AppRun.launch();
        main.findViewById(R.id.take_picture_btn).performClick();
        CameraActivity camera = (CameraActivity) AppRun.next(main);
        AppRun.waitUntil(() -> camera.findViewById(R.id.bottom_actions_layout).isShown());
        return camera;
    }

    /**
     * Puts the page in front of the camera and opens the results screen it starts, with its intent
     * as a device hands it over (written to a Parcel and read back).
     */
    private static RecoResultActivity scan(CameraActivity camera, String page) {
        CameraDevice.setTargetInView(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Recognition starts the results screen from posted work, so the started intent is polled
        // for.
        AppRun.waitUntil(() -> shadowOf(camera).peekNextStartedActivity() != null);
        // The results screen is started from the parcelled copy, so extras that do not survive a
        // Parcel fail here as they would on a device.
        RecoResultActivity results = (RecoResultActivity) AppRun.start(AppRun.parcelled(shadowOf(camera).getNextStartedActivity()));
        // Runs the results screen's queued work before the test reads its views.
        AppRun.idle();
        return results;
    }

    private static void postDutyOnImage(int imageId, String title) {
        Duty duty = AppRun.newDuty(title, 20, 1);
        // The duty gets one image with the given id, a null second argument and no spots.
        duty.images.add(new Image(imageId, null, new ArrayList<Spot>()));
        // The duty goes to the server as a JSON DutyWSParams in a multipart body, and the call's
        // success is asserted so setup failures stop the test here.
        MultipartTypedOutput body = MultipartUtils.addParameter(new MultipartTypedOutput(), new TypedString(new Gson().toJson(new DutyWSParams(duty))));
        assertTrue(DataProvider.DutyWS.postDuty(body).isSuccess());
    }

    private static List<Duty> dutiesOnImage(int imageId) {
        // Blocks on the server's single answer and converts its items to Duty objects.
        return DutyItemWSResponse.convertListToDutyList(DataProvider.DutyWS.getDutiesByImageId(String.valueOf(imageId)).toBlocking().single().getDuties());
    }
}
