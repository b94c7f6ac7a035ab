/*
 * Robolectric tests that walk the sign-up, log-in, Facebook, later, forgotten-password, log-out
 * and back flows from the launched main screen through the sign-in screen and back. authScreen
 * points the app at the backend, can create an account, launches MainActivity and returns the
 * sign-in activity it starts, and records every Snackbar text in snackbars. backToMain hands a
 * finished sign-in screen's result to the main screen between pause and resume. The helpers click,
 * type and pick drive InputWithImage fields and list dialogs, idling the looper after clicks.
 * server reads the backend replacement's private maps to check what reached it.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.support.v7.widget.SearchView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.garrino.snapschool.activities.AuthenticationActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.backend.BackendServer;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.User;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.gcm.RegistrationService;
import com.garrino.snapschool.ui.widget.BirthDateInputWithImage;
import com.garrino.snapschool.ui.widget.InputWithImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Rebuilt by authScreen or by a test before backToMain uses it; each test launches its own.
     */
    private ActivityController<MainActivity> main;
    /** The texts of the Snackbars the sign-in screen has shown. */
    private final List<String> snackbars = new ArrayList<>();

    @Test
    public void signUpWithTheFormThenBackToLogIn() throws Exception {
        Activity auth = authScreen(false);
        // Switches the sign-in screen to the sign-up form, whose empty submit must be refused.
        click(auth, R.id.needCreateAccountButton);
        click(auth, R.id.validateButton);
        assertTrue(snackbars.contains(auth.getString(R.string.needAllRequiredFields)));
        type(auth, R.id.email, "ann@mail.example");
        type(auth, R.id.nickname, "ann");
        type(auth, R.id.password, AppRun.PASSWORD);
        type(auth, R.id.passwordConfirmation, AppRun.PASSWORD);

        // Picks 2005-05-05, the country, a city by search and a study level.
        birthDateCountryCityAndLevel(auth, "United Kingdom", "London", "A level");
        pick(auth, R.id.discipline, "Sciences");

        // Offline, the sign-up says so.
        ConnectivityManager connectivity = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline. The saved info is put back at 785 so
        // the next submit can reach the backend.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(auth, R.id.validateButton);
        AppRun.waitUntil(() -> snackbars.contains(auth.getString(R.string.noInternet)));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(auth, R.id.validateButton);
        AppRun.waitUntil(() -> snackbars.contains(auth.getString(R.string.accountCreated)));
        AppRun.waitUntil(() -> auth.findViewById(R.id.letsGoButton) != null);
        // Logs in through the ws directly, not the form, only to read the stored profile.
        PreferenceHelper.setAccessToken(DataProvider.UserWS.loginUser(new UserWSParams.Builder().setLogin("ann")
                .setPassword(AppRun.PASSWORD).build()).toBlocking().single().login.accessToken);
        User ann = DataProvider.UserWS.getUserProfile().toBlocking().single().user;
        // Joins three values into one string so a mismatch shows them all. The date comes from
        // updateDate(2005, 4, 5), whose month is zero-based.
        assertEquals("2005-05-05 London 141", ann.birthdate + " " + ann.location.locality + " " + ann.studyLevel.secondary.id);
    }

    @Test
    public void aBirthDateIsSavedInLatinDigitsWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is swapped so formatting may use non-Latin digits. finally restores
        // it so later tests keep their locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            // The theme wrapper lets the widget resolve its themed attributes; null means no XML
            // attributes.
            BirthDateInputWithImage birthDate = new BirthDateInputWithImage(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
            birthDate.setSavedDate("2004-03-01");
            assertEquals("2004-03-01", birthDate.getSaveValue());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void logInShowsTheServersErrorThenConnectsAndRefreshesTheTabs() throws Exception {
        // An existing account is kept but the app starts signed out, so the profile tab shows its
        // not-connected panel.
        Activity auth = authScreen(true);
        click(main.get(), R.id.menu_profile);
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.notConnectedLayout).getVisibility());

        type(auth, R.id.email, "bob");
        click(auth, R.id.letsGoButton);
        // An empty password is refused on the field itself, before any request.
        assertEquals(auth.getString(R.string.error_field_required), ((InputWithImage) auth.findViewById(R.id.password)).getEditText().getError());
        type(auth, R.id.password, "wrong");
        click(auth, R.id.letsGoButton);
        // The server's own error text is shown as is.
        AppRun.waitUntil(() -> snackbars.contains("Wrong login or password"));

        EditText password = ((InputWithImage) auth.findViewById(R.id.password)).getEditText();
        password.setText(AppRun.PASSWORD);
        // Submits through the keyboard's Done action instead of the button.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.waitUntil(auth::isFinishing);
        assertEquals(AuthenticationActivity.ResultCode_USER_CONNECTED, shadowOf(auth).getResultCode());
        assertTrue(PreferenceHelper.userIsAuthenticated());
        assertEquals("bob@mail.example", PreferenceHelper.getUserMail());
        // A successful log-in starts the push registration service.
        assertEquals(RegistrationService.class.getName(), shadowOf(auth).getNextStartedService().getComponent().getClassName());

        backToMain(auth);
        assertEquals(View.GONE, main.get().findViewById(R.id.notConnectedLayout).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void pushTokenReachesTheServerForTheUser() throws Exception {
        Activity auth = authScreen(true);
        type(auth, R.id.email, "bob@mail.example");
        type(auth, R.id.password, AppRun.PASSWORD);
        click(auth, R.id.letsGoButton);
        AppRun.waitUntil(auth::isFinishing);
        Intent registration = shadowOf(auth).getNextStartedService();
        // Robolectric only records started services, so the recorded intent is run here by hand.
        Robolectric.buildIntentService(RegistrationService.class, registration).create().startCommand(0, 1);

        Map<?, ?> pushTokens = (Map<?, ?>) server("pushTokens");
        // The backend fills the map asynchronously, hence the wait before reading its first entry.
        AppRun.waitUntil(() -> !pushTokens.isEmpty());
        assertEquals(PreferenceHelper.getGcmToken(), pushTokens.keySet().iterator().next());
        assertEquals(1, pushTokens.values().iterator().next());
    }

    @Test
    public void facebookWithNoAccountOpensTheSignUpFormThenLogsIn() throws Exception {
        Activity auth = authScreen(false);
        facebookSignIn(auth, "fb-token-1");
        AppRun.waitUntil(() -> auth.findViewById(R.id.validateButton) != null);
        // The form opened after a Facebook sign-in hides the password field.
        assertEquals(View.GONE, auth.findViewById(R.id.password).getVisibility());

        type(auth, R.id.email, "cat@mail.example");
        type(auth, R.id.nickname, "cat");
        birthDateCountryCityAndLevel(auth, "France", "Paris", "3e");
        click(auth, R.id.validateButton);
        AppRun.waitUntil(() -> snackbars.contains(auth.getString(R.string.accountCreated)));
        AppRun.waitUntil(() -> auth.findViewById(R.id.letsGoButton) != null);

        // Same token again: the account now exists, so the sign-in finishes instead of opening the
        // form.
        facebookSignIn(auth, "fb-token-1");
        AppRun.waitUntil(auth::isFinishing);
        assertEquals(AuthenticationActivity.ResultCode_USER_CONNECTED, shadowOf(auth).getResultCode());
        assertEquals("cat", PreferenceHelper.getUserNickname());
    }

    /** Clicks the Facebook button and answers as Facebook's sign-in activity does for a signed-in user. */
    private static void facebookSignIn(Activity auth, String token) throws Exception {
        click(auth, R.id.login_button);
        ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
        // The request the Facebook login activity was started with, needed to build a matching
        // result.
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token-result factory is not public, so it is reached by reflection.
        Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "42",
                Collections.singleton("public_profile"), null, null, null, null);
        // Packed under the key the Facebook login reads its result from.
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, accessToken));
        // Delivers the result as if the Facebook activity had finished with RESULT_OK.
        shadowOf(auth).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppRun.idle();
    }

    @Test
    public void laterLeavesTheUserSignedOutAndTheCameraAsksToSignIn() throws Exception {
        Activity auth = authScreen(false);
        click(auth, R.id.registerLater);
        assertEquals(AuthenticationActivity.ResultCode_LATER, shadowOf(auth).getResultCode());
        backToMain(auth);
        // Later keeps the main screen running, unlike back on the first sign-in.
        assertFalse(main.get().isFinishing());

        click(main.get(), R.id.take_picture_btn);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.dialogPositiveBtn).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // The default true makes a missing extra fail. Opened from the prompt, back must not close
        // the app.
        assertFalse(next.getBooleanExtra(AuthenticationActivity.CLOSE_APP_ON_BACK, true));
    }

    @Test
    public void forgottenPasswordAsksTheServerForAReset() throws Exception {
        Activity auth = authScreen(true);
        click(auth, R.id.forgotPassword);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forgottenPwdEditText)).setText("nobody@mail.example");
        dialog.findViewById(R.id.dialogPositiveBtn).performClick();
        // An unknown address gets the server's error and no success message.
        AppRun.waitUntil(() -> snackbars.contains("No account uses this e-mail address"));
        assertFalse(snackbars.contains(auth.getString(R.string.resetPasswordSuccess)));

        click(auth, R.id.forgotPassword);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.forgottenPwdEditText)).setText("bob@mail.example");
        again.findViewById(R.id.dialogPositiveBtn).performClick();
        AppRun.waitUntil(() -> snackbars.contains(auth.getString(R.string.resetPasswordSuccess)));
        // Only the second, known address led to a recorded reset.
        assertEquals(1, ((Map<?, ?>) server("passwordResets")).size());
    }

    @Test
    public void logOutClearsTheTokenTellsTheServerAndSignsTheTabsOut() throws Exception {
        AppRun.pointAppAtBackend();
        // Two accounts exist; the second sign-in's token is current when the main screen launches.
        AppRun.signIn("eve");
        AppRun.signIn("dan");
        // Kept to check that the server drops this session after log-out.
        String token = PreferenceHelper.getAccessToken();
        Context app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Activity home = main.get();
        View screen = home.getWindow().getDecorView();
        click(home, R.id.menu_profile);
        // The profile loads asynchronously; the view may not exist yet, hence the null check
        // first.
        AppRun.waitUntil(() -> home.findViewById(R.id.userNickname) != null && "dan".equals(AppRun.text(screen, R.id.userNickname)));
        click(home, R.id.logout);
        assertFalse(PreferenceHelper.userIsAuthenticated());
        assertEquals(View.VISIBLE, home.findViewById(R.id.notConnectedLayout).getVisibility());
        Map<?, ?> sessions = (Map<?, ?>) server("sessions");
        AppRun.waitUntil(() -> !sessions.containsKey(token));

        // Another user signs in from the tab: the Account page, still alive, shows that user's header.
        click(home, R.id.signInBtn);
        Activity auth = AppRun.next(home);
        type(auth, R.id.email, "eve");
        type(auth, R.id.password, AppRun.PASSWORD);
        click(auth, R.id.letsGoButton);
        AppRun.waitUntil(auth::isFinishing);
        backToMain(auth);
        // The same profile view is reused, so the wait is for its nickname to change.
        AppRun.waitUntil(() -> "eve".equals(AppRun.text(screen, R.id.userNickname)));
    }

    @Test
    public void backOnTheFirstSignInClosesTheApp() throws Exception {
        Activity auth = authScreen(false);
        auth.onBackPressed();
        // On the first sign-in, back returns CLOSE_APP and the main screen then finishes itself.
        assertEquals(AuthenticationActivity.ResultCode_CLOSE_APP, shadowOf(auth).getResultCode());
        backToMain(auth);
        assertTrue(main.get().isFinishing());
    }

    private Activity authScreen(boolean account) throws Exception {
        AppRun.pointAppAtBackend();
        // Creates the account, then drops the token so the app starts signed out while the account
        // exists.
        if (account) {
            AppRun.signIn("bob");
            PreferenceHelper.clearAccessToken();
        }
        PreferenceHelper.setTutorialDone();
        Context app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Signed out, the main screen starts the sign-in screen at once; the next line checks it.
        Activity auth = AppRun.next(main.get());
        assertTrue(auth instanceof AuthenticationActivity);
        ((ViewGroup) auth.findViewById(R.id.coordinatorLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = (TextView) child.findViewById(R.id.snackbar_text);
                if (text != null) {
                    snackbars.add(text.getText().toString());
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        AppRun.idle();
        return auth;
    }

    /** Hands the finished screen's result to the main screen, which then comes back as on Android. */
    private void backToMain(Activity finished) {
        assertTrue(finished.isFinishing());
        // Pause, result, resume: the order in which Android delivers an activity result.
        main.pause();
        // The finished screen's own intent is the one the main screen started for result.
        shadowOf(main.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        main.resume();
        AppRun.idle();
    }

    private static void birthDateCountryCityAndLevel(Activity auth, String country, String city, String level) {
        click(auth, R.id.birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2005, 4, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(auth, R.id.country, country);
        click(auth, R.id.city);
        Dialog cities = ShadowDialog.getLatestDialog();
        ((SearchView) cities.findViewById(R.id.searchView)).setQuery(city.substring(0, 3), false);
        AppRun.pickIn((ListView) cities.findViewById(R.id.list), city);
        pick(auth, R.id.level, level);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Lets work posted by the click, such as dialogs and requests, run before the test goes
        // on.
        AppRun.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((InputWithImage) a.findViewById(id)).getEditText().setText(text);
    }

    /** Opens a list field's dialog, waits for its choices and picks the one shown as text. */
    private static void pick(Activity a, int id, String text) {
        // A field can still be hidden until an earlier choice has been loaded.
        AppRun.waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
        click(a, id);
        AppRun.pickIn((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), text);
        // Checks that the pick landed in the field's text.
        assertEquals(text, ((InputWithImage) a.findViewById(id)).getEditText().getText().toString());
    }

    /** A field of the backend replacement's data. */
    private static Object server(String field) throws Exception {
        // The static field holding the backend replacement.
        Field b = BackendServer.class.getDeclaredField("backend");
        b.setAccessible(true);
        Object backend = b.get(null);
        // Looked up on the object's runtime class, whose private fields hold the data.
        Field f = backend.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(backend);
    }
}
