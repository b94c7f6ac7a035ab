package com.garrino.snapschool;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.garrino.snapschool.backend.BackendServer;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Login;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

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
        final boolean[] created = {false};
        DataProvider.UserWS.createUser(account, new Callback<BaseWSResponse>() {
            @Override
            public void success(BaseWSResponse response, Response raw) {
                created[0] = response.isSuccess();
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        waitUntil(() -> created[0]);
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
