/*
 * Robolectric tests that drive asking for a duty end to end, from the app's launch through the
 * scanner, the camera app's result, the crop and the edition screen, then on to the upload and the
 * detail screen it opens. newDutyFromTheCamera sets the shared fields main, photo and under, so
 * every test calls it first. Editing works on the started activities' intents, which are parcelled
 * before each next screen starts, and on shown dialogs. A post goes fillForm, then validate (the
 * confirm dialog, which finishes and stops the edition screen), then runUploadService, which
 * builds UploadService from the started-service intent. upload then reads the duty from the intent
 * that the activity held in under starts, so under must name the activity beneath the edition
 * screen.
 */
package com.garrino.snapschool;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrino.snapschool.activities.CameraActivity;
import com.garrino.snapschool.activities.DutyDetailActivity;
import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.dutyEditionScreen.ImagePagerAdapter;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.garrino.snapschool.ui.widget.SpotWithTextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7: ask a duty, from the scanner's photo to the posted duty, and edit it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DutyEditionTest {

    /**
     * Robolectric's application, set in setUp; permissions, system services, strings and
     * notifications are all read through it.
     */
    private Application app;
    /**
     * The launcher activity, set by newDutyFromTheCamera; it is the parent passed to the detail
     * screen's intent, and its list must end up showing a posted title.
     */
    private Activity main;
    /**
     * The activity under the edition screen, on top once it closes: the upload's broadcasts reach it.
     */
    private Activity under;
    /**
     * Where the scanner's capture intent asked the camera to write; kept so the duty's cropped
     * picture can be shown to be a different file.
     */
    private File photo;

    @Before
    public void setUp() throws IOException {
        // The backend is pointed at before the sign-in, which goes through it.
        AppRun.pointAppAtBackend();
        AppRun.signIn("asker");
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front; the first test later denies CAMERA to reach the
        // interrupted-request path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppRun.registerCameraApp();
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedIntoANewDuty() throws Exception {
        DutyEditionActivity edition = newDutyFromTheCamera();
        ImagePagerAdapter pager = (ImagePagerAdapter) ((ViewPager) edition.findViewById(R.id.editionImagePager)).getAdapter();
        // Only the cropped photo is in the pager at this point.
        assertEquals(1, pager.getCount());
        // The duty's picture is the cropped one, not the photo.
        File picture = new File(pager.getImageAtPosition(0).getUri().getPath());
        assertTrue(picture.length() > 0);
        assertNotEquals(photo, picture);

        // A permission request that is interrupted takes no photo.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RecyclerView strip = (RecyclerView) edition.findViewById(R.id.editionImageList);
        // With one image, position 1 is the strip's last item, the add tile that addFromTheGallery
        // also taps.
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.chooseInSheet(R.id.byPhoto);
        // Anything already started is dropped, so the null checked below can only mean no capture
        // started after the permission result.
        shadowOf(edition).clearNextStartedActivities();
        // Empty permission and result arrays are what Android delivers for a request interrupted
        // before the user answered; the code is the one the activity asked with, so its own
        // handler takes it.
        edition.onRequestPermissionsResult(shadowOf(edition).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertNull(shadowOf(edition).getNextStartedActivity());
    }

    @Test
    public void imagesAreAddedRemovedViewedAndGetNumberedSpots() throws Exception {
        DutyEditionActivity edition = newDutyFromTheCamera();
        RecyclerView strip = (RecyclerView) edition.findViewById(R.id.editionImageList);
        ViewPager pager = (ViewPager) edition.findViewById(R.id.editionImagePager);
        addFromTheGallery(edition, 200, 500);
        // The cropped photo plus the gallery image.
        assertEquals(2, pager.getAdapter().getCount());
        // The cropped photo is removed, once confirmed; a second quick tap on its delete button
        // removes nothing more.
        View delete = strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.dutyImageDelete);
        // Two taps before the looper runs; the loop then confirms every shown confirm dialog, so a
        // second dialog from the second tap would also be confirmed and the count would fall to 0
        // instead of 1.
        delete.performClick();
        delete.performClick();
        AppRun.idle();
        for (Dialog confirm : ShadowDialog.getShownDialogs()) {
            if (confirm.isShowing() && confirm.findViewById(R.id.dialogPositiveBtn) != null) {
                confirm.findViewById(R.id.dialogPositiveBtn).performClick();
                AppRun.idle();
            }
        }
        assertEquals(1, pager.getAdapter().getCount());
        // The kept page, second until then, opens the first photo.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages carry their image object as tag; the identity match finds the page of the
            // image that was second before the removal.
            if (pager.getChildAt(i).getTag() == ((ImagePagerAdapter) pager.getAdapter()).getImageAtPosition(0)) {
                pager.getChildAt(i).performClick();
            }
        }
        // A default of -1 makes a missing extra fail rather than pass as 0.
        assertEquals(0, shadowOf(edition).getNextStartedActivity().getIntExtra("EXTRA_PAGE_POSITION", -1));

        // Full screen, turned, then a spot placed on it.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent photoIntent = shadowOf(edition).getNextStartedActivity();
        // The intent goes through a parcel first, as Android's would, so extras that don't survive
        // parcelling show up here.
        Activity photos = AppRun.start(AppRun.parcelled(photoIntent));
        // Waits until the image has been laid out before the menu actions are used.
        AppRun.waitUntil(() -> photos.findViewById(R.id.spotsImage).getWidth() > 0);
        assertTrue(shadowOf(photos).clickMenuItem(R.id.rotateImage));
        // One rotate step from the start leaves the area at 270 degrees.
        assertEquals(270f, photos.findViewById(R.id.editionArea).getRotation(), 0f);
        assertTrue(shadowOf(photos).clickMenuItem(R.id.spotsMenu));
        Intent spotsIntent = shadowOf(photos).getNextStartedActivity();
        Activity spots = AppRun.start(AppRun.parcelled(spotsIntent));
        ViewGroup area = (ViewGroup) spots.findViewById(R.id.editionArea);
        // The image plus one spot ready to place; dropping it 100 pixels up adds the next one, so
        // three children.
        AppRun.waitUntil(() -> area.getChildCount() == 2);
        View spot = area.getChildAt(1);
        drag(spot, 0, -100);
        assertEquals(3, area.getChildCount());
        spots.findViewById(R.id.spotsFab).performClick();
        AppRun.idle();
        // Validating with an undescribed spot keeps the screen open and shows this message.
        assertTrue(AppRun.visibleTexts(spots).contains(spots.getString(R.string.missing_description_for_spots)));
        // A second spot, described then undone: the next one placed starts with no description.
        drag(area.getChildAt(2), 0, -50);
        describeSpot(area.getChildAt(2), "Undone");
        spots.findViewById(R.id.cancel).performClick();
        // The spot at index 2 is the fresh one after the cancel; its empty text shows the
        // cancelled description did not carry over.
        drag(area.getChildAt(2), 0, -50);
        area.getChildAt(2).performClick();
        AppRun.idle();
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.spotDescriptionEditText)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        spots.findViewById(R.id.cancel).performClick();
        // Taps that move the finger a little open the description each time.
        drag(spot, 6, 0);
        ShadowDialog.getLatestDialog().dismiss();
        drag(spot, 6, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.spotDescriptionEditText);
        text.setText("The second fraction");
        // The editor's done action stores the description, as describeSpot relies on too.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        spots.findViewById(R.id.spotsFab).performClick();
        // With every placed spot described, validating finishes the spots screen.
        assertTrue(spots.isFinishing());
        returnResult(spots, photos, spotsIntent);
        // The photo screen returns its result on back, which carries the spot back to the edition
        // screen.
        photos.onBackPressed();
        returnResult(photos, edition, photoIntent);
        ViewGroup rows = (ViewGroup) edition.findViewById(R.id.editionSpots);
        // One row: the described spot; the cancelled one left nothing.
        assertEquals(1, rows.getChildCount());
        assertEquals("The second fraction", ((SpotWithTextView) rows.getChildAt(0)).getText());
    }

    @Test
    public void aValidatedDutyIsUploadedWithItsNoticeThenOpenedAndListed() throws Exception {
        DutyEditionActivity edition = newDutyFromTheCamera();
        // The server's check refuses an empty form, and says why.
        edition.findViewById(R.id.editionValidate).performClick();
        // An empty form is refused by the server's check, and its message is shown on the edition
        // screen.
        AppRun.waitUntil(() -> AppRun.visibleTexts(edition).contains("A title is required"));
        // Milliseconds at local midnight of the chosen day, as fillForm computes them.
        long due = fillForm(edition);
        // The negative button of the confirm dialog; the duty it posts comes back boosted, as
        // asserted below.
        Duty posted = upload(edition, R.id.dialogNegativeBtn);
        assertTrue(posted.id > 0);
        assertEquals("Fractions", posted.title);
        assertEquals("Ex. 4 p. 12", posted.excerciceName);
        assertEquals("Biology", posted.subject.label);
        // The duty stores its due date in seconds, so the chosen midnight in milliseconds is
        // divided by 1000; a due of 1700000000000 ms must read 1700000000.
        assertEquals(due / 1000, posted.expirationDate);
        assertEquals(Duty.DUTY_TYPE_BOOSTED, posted.type);
        assertEquals(1, posted.images.size());
        // The last notification's title carries the duty's title through the done string.
        assertEquals(app.getString(R.string.notif_upload_done, "Fractions"), lastNotice().extras.getString(Notification.EXTRA_TITLE));
        // main gets the posted title back in its list.
        AppRun.waitUntil(() -> AppRun.visibleTexts(main).contains("Fractions"));
    }

    @Test
    public void aRefusedUploadIsToldWithTheServersMessage() throws Exception {
        DutyEditionActivity edition = newDutyFromTheCamera();
        fillForm(edition);
        validate(edition, R.id.dialogPositiveBtn);
        // The picture is gone by the time the queued upload runs.
        ImagePagerAdapter pager = (ImagePagerAdapter) ((ViewPager) edition.findViewById(R.id.editionImagePager)).getAdapter();
        // Deleting the picture after validation but before the service runs makes the upload fail
        // on the server.
        assertTrue(new File(pager.getImageAtPosition(0).getUri().getPath()).delete());
        runUploadService();
        // The error goes to the activity still under the closed edition screen, with the server's
        // text, and it is also the notification's text.
        AppRun.waitUntil(() -> AppRun.visibleTexts(under).contains("An image file is missing"));
        assertEquals("An image file is missing", lastNotice().extras.getString(Notification.EXTRA_TEXT));
        // No detail screen is opened on failure.
        assertNull(shadowOf(under).peekNextStartedActivity());
    }

    @Test
    public void anEditedDutyKeepsItsImagesByIdAndSendsTheNewOnes() throws Exception {
        DutyEditionActivity edition = newDutyFromTheCamera();
        fillForm(edition);
        Duty posted = upload(edition, R.id.dialogPositiveBtn);
        // Opening the detail from main's context; the crop screen, still held in under, is then
        // stopped, as Android would once the detail covers it.
        Activity detail = AppRun.start(DutyDetailActivity.buildIntent(main, posted));
        AppRun.waitUntil(() -> detail.findViewById(R.id.editDuty) != null);
        stop(under);
        detail.findViewById(R.id.editDuty).performClick();
        // The edit screen's upload end now opens its result from the detail screen, so under must
        // follow.
        under = detail;
        DutyEditionActivity edit = (DutyEditionActivity) AppRun.start(AppRun.parcelled(shadowOf(detail).getNextStartedActivity()));
        // The expiry field shows the stored seconds back as a date: seconds times 1000, in the
        // default date format.
        assertEquals(DateFormat.getDateInstance().format(new Date(posted.expirationDate * 1000)),
                ((InputWithImage) edit.findViewById(R.id.editionExpiry)).getEditText().getText().toString());
        addFromTheGallery(edit, 200, 500);
        ((InputWithImage) edit.findViewById(R.id.editionTitle)).getEditText().setText("Fractions again");
        Duty edited = upload(edit, R.id.dialogPositiveBtn);
        assertEquals(posted.id, edited.id);
        assertEquals("Fractions again", edited.title);
        // The kept image plus the new gallery one; the first keeps its server id, so it was not
        // sent again as a new file.
        assertEquals(2, edited.images.size());
        assertEquals(posted.images.get(0).getId(), edited.images.get(0).getId());
    }

    /**
     * From the launcher: the scanner, still for three seconds, its photo button, the camera app's
     * picture, the crop.
     */
    private DutyEditionActivity newDutyFromTheCamera() throws IOException {
        // The accelerometer is added before the launch so the scanner finds it when it registers.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = AppRun.launch();
        main.findViewById(R.id.take_picture_btn).performClick();
        CameraActivity scanner = (CameraActivity) AppRun.next(main);
        // The scanner now covers main, so main is paused and stopped as Android would.
        stop(main);
        // The reading is sent only once the scanner has a listener registered, or it would reach
        // nobody.
        AppRun.waitUntil(() -> !shadowOf(sensors).getListeners().isEmpty());
        // A flat, still reading (gravity on z only), then three seconds of main-looper time, which
        // the scanner needs before its photo button takes a picture.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 9.8f}).build());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        scanner.findViewById(R.id.pictureFab).performClick();
        Intent capture = shadowOf(scanner).getNextStartedActivity();
        // The camera app writes where EXTRA_OUTPUT points; this 400 by 300 picture stands in for
        // its photo.
        photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        AppRun.picture(photo, 400, 300);
        // A null data intent, since the picture is in EXTRA_OUTPUT's file.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, null);

        Activity crop = AppRun.next(scanner);
        stop(scanner);
        // The crop button is tapped only once the photo has loaded into the crop view.
        AppRun.waitUntil(() -> ((ImageView) crop.findViewById(R.id.crop_image_view)).getDrawable() != null);
        crop.findViewById(R.id.crop_fab).performClick();
        // The crop screen starts the edition screen and stays under it; later uploads report to
        // it.
        under = crop;
        AppRun.waitUntil(() -> shadowOf(under).peekNextStartedActivity() != null);
        return (DutyEditionActivity) AppRun.start(AppRun.parcelled(shadowOf(under).getNextStartedActivity()));
    }

    /** The add tile's sheet, "from the gallery", and the gallery's answer. */
    private void addFromTheGallery(Activity edition, int width, int height) throws IOException {
        RecyclerView strip = (RecyclerView) edition.findViewById(R.id.editionImageList);
        // The add tile is always the strip's last item, after the images.
        strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1).itemView.performClick();
        AppRun.chooseInSheet(R.id.byGallery);
        Intent gallery = shadowOf(edition).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A temporary PNG in the cache directory, returned as a file Uri, as a gallery's pick
        // result would carry.
        File picked = AppRun.picture(File.createTempFile("picked", ".png", app.getCacheDir()), width, height);
        shadowOf(edition).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppRun.idle();
    }

    /** @return the due date chosen, in milliseconds. */
    private static long fillForm(Activity edition) {
        ((InputWithImage) edition.findViewById(R.id.editionTitle)).getEditText().setText("Fractions");
        ((InputWithImage) edition.findViewById(R.id.editionExercise)).getEditText().setText("Ex. 4 p. 12");
        pick(edition, R.id.editionLevel, "GCSE");
        pick(edition, R.id.editionSubject, "Biology");
        // Now plus 3 days; Calendar.add rolls the month and year over when needed.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog picker = (DatePickerDialog) open(edition, R.id.editionExpiry);
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        // Same day at 00:00 local time, since GregorianCalendar's time fields start at zero: a
        // picker set at 14:30 on day D gives D+3 at 00:00.
        return new GregorianCalendar(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }

    private static void validate(Activity edition, int button) {
        edition.findViewById(R.id.editionValidate).performClick();
        // Waits for a dialog that has the button, since the confirm dialog appears only after the
        // form's check passes.
        AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(button) != null);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppRun.idle();
        // Choosing either button finishes the edition screen; it is then stopped as Android does
        // for a finished activity.
        assertTrue(edition.isFinishing());
        stop(edition);
    }

    /** As Android does with an activity under another one, or finished. */
    private static void stop(Activity activity) {
        // Pause before stop, the order Android's lifecycle calls them in.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
    }

    /** The service run as Android would, from the intent the app started it with. */
    private void runUploadService() {
        Intent upload = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, as for a first start with no redelivery.
        Robolectric.buildService(UploadService.class, AppRun.parcelled(upload)).create().startCommand(0, 1);
    }

    /** @return the duty that the end of the upload opened. */
    private Duty upload(Activity edition, int button) {
        validate(edition, button);
        runUploadService();
        // The upload's end starts the detail screen from the activity under the edition screen,
        // possibly later, hence the wait.
        AppRun.waitUntil(() -> shadowOf(under).peekNextStartedActivity() != null);
        Intent opened = shadowOf(under).getNextStartedActivity();
        assertEquals(DutyDetailActivity.class.getName(), opened.getComponent().getClassName());
        return AppRun.parcelled(opened).getParcelableExtra("EXTRA_Duty");
    }

    private Notification lastNotice() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recent notification; with none posted, get(-1) throws.
        return all.get(all.size() - 1);
    }

    private static Dialog open(Activity activity, int field) {
        // A field not yet shown can't take the tap that opens its dialog.
        AppRun.waitUntil(() -> activity.findViewById(field).isShown());
        activity.findViewById(field).performClick();
        AppRun.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses an item of a list field, once its list has loaded. */
    private static void pick(Activity activity, int field, String label) {
        // The list dialog's ListView, filled once its items load.
        AppRun.pickIn((ListView) open(activity, field).findViewById(R.id.listview), label);
    }

    private static void describeSpot(View spot, String description) {
        spot.performClick();
        AppRun.idle();
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.spotDescriptionEditText);
        text.setText(description);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.idle();
    }

    /**
     * Down at (5, 5), a move and an up 50 and 100 ms later at the offset; a small offset acts as a
     * tap, a large one as a drag.
     */
    private static void drag(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        AppRun.idle();
    }

    /** Hands a finished activity's result to the one that started it, through a parcel. */
    private static void returnResult(Activity from, Activity to, Intent request) {
        // The result intent goes through a parcel, as between real activities.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), AppRun.parcelled(shadowOf(from).getResultIntent()));
        AppRun.idle();
    }
}
