package com.garrino.snapschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.garrino.snapschool.backend.BackendServer;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Login;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.upload.DutyUpload;
import com.garrino.snapschool.data.upload.ImageUpload;
import com.garrino.snapschool.data.upload.ProgressUploadListener;
import com.garrino.snapschool.modules.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric the way Android would, against the backend replacement: used by the
 * start command and by the tests.
 */
public final class AppRun {

    private static String backendUrl;

    private AppRun() {
    }

    public static final String PASSWORD = "secret12";

    /**
     * Starts the backend replacement with empty data (on the same port after the first time) and
     * points the app at it.
     */
    public static String pointAppAtBackend() throws IOException {
        backendUrl = BackendServer.start();
        DataProvider.ServerUrls.localUrl = backendUrl;
        DataProvider.changeServerURLTo(DataProvider.ServerUrls.Local);
        PreferenceHelper.setCityBaseUrl(backendUrl);
        return backendUrl;
    }

    /**
     * Creates an account through the app's own calls and stores its login as AuthenticationActivity
     * does, so the app starts signed in.
     */
    public static void signIn(String login) {
        UserWSParams account = new UserWSParams.Builder().setLogin(login).setEmail(login + "@mail.example")
                .setPassword(PASSWORD).setBirthdate("2005-05-05").setLocation("London")
                .setStudyLevel(new StudyLevelWSParams.Builder().setPrimary("13").build()).build();
        assertTrue(AppRun.<BaseWSResponse>call(cb -> DataProvider.UserWS.createUser(account, cb)).isSuccess());
        Login login1 = DataProvider.UserWS.loginUser(new UserWSParams.Builder().setLogin(login).setPassword(PASSWORD).build())
                .toBlocking().single().login;
        PreferenceHelper.setAccessToken(login1.accessToken);
        PreferenceHelper.setAccessTokenValidity(login1.accessTokenExpirationDate);
        PreferenceHelper.setTutorialDone();
    }

    /**
     * Launches the manifest's launcher activity and follows the activities it hands on to, until
     * one stays.
     */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // As on a device with Google Play: the billing intent binds Play's billing service (its stand-in).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
        return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * While the activity finishes, starts the one it started instead.
     */
    public static Activity follow(Activity activity) {
        idle();
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                return activity;
            }
            activity = start(next);
            idle();
        }
        return activity;
    }

    /**
     * Starts the next activity that this one started.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started by " + from);
        }
        return start(intent);
    }

    /**
     * Makes the request with a Retrofit callback and waits for its answer; a failure is thrown.
     */
    public static <T> T call(Consumer<Callback<T>> request) {
        final List<T> answer = new ArrayList<>();
        request.accept(new Callback<T>() {
            @Override
            public void success(T response, Response raw) {
                answer.add(response);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitUntil(() -> !answer.isEmpty());
        return answer.get(0);
    }

    /**
     * Makes a request answered with a BaseWSResponse and checks that it succeeded.
     */
    public static BaseWSResponse succeed(Consumer<Callback<BaseWSResponse>> request) {
        BaseWSResponse response = call(request);
        if (!response.isSuccess()) {
            throw new AssertionError("refused: " + response.status);
        }
        return response;
    }

    /**
     * A GCSE duty (level 13) to post, due in the given days less a minute.
     */
    public static Duty newDuty(String title, int subject, int days) {
        Duty duty = new Duty();
        duty.title = title;
        duty.excerciceName = "Ex 1";
        duty.description = "About " + title;
        duty.studyLevel.primary.id = 13;
        duty.subject.id = subject;
        duty.expirationDate = System.currentTimeMillis() / 1000 + days * 24 * 3600 - 60;
        return duty;
    }

    /**
     * Posts the duty through the app's own upload (DutyUpload).
     */
    public static PostDutyOrResponseWSResponse post(Duty duty) {
        return upload(new DutyUpload(DutyUpload.addArgumentsToIntent(new Intent(), duty)));
    }

    /**
     * Runs the upload's own doUpload, as UploadService does, and checks that the server took it.
     */
    public static PostDutyOrResponseWSResponse upload(ImageUpload upload) {
        PostDutyOrResponseWSResponse posted = upload.doUpload(RuntimeEnvironment.getApplication(), new ProgressUploadListener() {
            @Override
            public void transferred(long bytes) {
            }

            @Override
            public void setImageTotalSize(long length) {
            }
        });
        assertTrue(posted.message, posted.isSuccess());
        return posted;
    }

    /**
     * Writes a plain PNG picture of the size to the file.
     */
    public static File picture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A small PNG picture in the app's cache.
     */
    public static Uri picture(String name) throws IOException {
        return Uri.fromFile(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png"), 40, 30));
    }

    /**
     * The intent as another component gets it from a device: written to a Parcel and read back.
     */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * A camera app, and the system's media provider to which Intent hands the file it is to write
     * (targetSdk 23).
     */
    public static void registerCameraApp() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
    }

    /**
     * The media provider's scan: gives the file back as it is.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Clicks the item of the bottom sheet on screen (LIBRARIES.md §4).
     */
    public static void chooseInSheet(int itemId) {
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = (AdapterView<?>) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object entry = grid.getAdapter().getItem(i);
            if (entry instanceof MenuItem && ((MenuItem) entry).getItemId() == itemId) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no such item in the sheet");
    }

    /**
     * Clicks the item of a dialog's list shown as the text, once it is offered.
     */
    public static void pickIn(ListView list, String text) {
        int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                at[0] = text.equals(String.valueOf(list.getItemAtPosition(i))) ? i : at[0];
            }
            return at[0] >= 0;
        });
        list.performItemClick(null, at[0], list.getItemIdAtPosition(at[0]));
        idle();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; background work (Retrofit, Rx, Glide) posts
     * its results there.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the screen's texts have not changed for a second.
     */
    public static void settle(Activity activity) {
        List<String> last = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1000) {
            idle();
            List<String> texts = visibleTexts(activity);
            if (!texts.equals(last)) {
                last = texts;
                stableSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
