/*
 * Hosts the sign-in and sign-up screens by swapping a connect fragment and a create-account
 * fragment into one container. Those fragments call back into its public methods to log in, log in
 * with Facebook, create an account or request a password reset. Form values are read from
 * PreferenceHelper rather than passed as arguments, so they must be saved there first. A
 * successful login stores the token and calls callAndGetUserInformation. The base-class hook
 * handleUserInformationUpdatedSuccess then finishes with ResultCode_USER_CONNECTED. Pending
 * requests are unsubscribed or cancelled in onDestroy.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.data.CancellableCallback;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Login;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFacebookWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.gcm.RegistrationService;
import com.garrino.snapschool.ui.accountScreen.ConnectAccount;
import com.garrino.snapschool.ui.accountScreen.CreateAccount;
import com.garrino.snapschool.ui.utils.UiText;
import com.garrino.snapschool.ui.widget.FixedNestedScrollView;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AuthenticationActivity extends BaseActivity {

    /**
     * When true in the launching intent, the first screen is the create-account form instead of
     * the connect form.
     */
    public static final String START_WITH_SIGN_UP_EXTRA = "START_WITH_SIGN_UP_EXTRA";
    /**
     * When true in the launching intent, leaving with back or the up arrow sets
     * ResultCode_CLOSE_APP as the result.
     */
    public static final String CLOSE_APP_ON_BACK = "CLOSE_APP_ON_BACK";


    // Facebook registration fields
    private static final String FACEBOOK_FIELD_EMAIL = "email";
    /**
     * Field names requested from the Graph API and read back from its JSON reply.
     */
    private static final String FACEBOOK_FIELD_BIRTHDAY = "birthday";
    private static final String FACEBOOK_FIELD_NAME = "name";

    /**
     * Results for the caller: USER_CONNECTED from connectionValidated, LATER from later, CLOSE_APP
     * from onBackPressed when CLOSE_APP_ON_BACK is set.
     */
    public static final int ResultCode_USER_CONNECTED = 1;
    public static final int ResultCode_LATER = 2;
    public static final int ResultCode_CLOSE_APP = 3;

    private FixedNestedScrollView nestedScrollView;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Each is held only so onDestroy can unsubscribe the latest request of its kind.
     */
    private Subscription requestConnectWithFacebook;
    private Subscription loginSubscription;
    private Subscription passwordSubscription;

    /**
     * Shared by local and Facebook account creation, and kept in a field so onDestroy can cancel
     * it. A current Facebook access token is how it tells which path was used.
     */
    private CancellableCallback<BaseWSResponse> callbackResponseCreate = new CancellableCallback<>(new retrofit.Callback<BaseWSResponse>() {
        @Override
        public void success(BaseWSResponse baseWSResponse, Response response) {
            // Four possible analytics actions: success or failure, each with or without a Facebook
            // session.
            int idAction;
            if (baseWSResponse.isSuccess()) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    idAction = R.string.ga_ActionSubscribeWithFBSuccess;
                } else {
                    idAction = R.string.ga_ActionSubscribeSuccess;
                }
                Snackbar.make(coordinatorLayout, getString(R.string.accountCreated), Snackbar.LENGTH_LONG).show();
                // After creation the user still has to log in, so the connect form is shown next.
                switchToConnectFragment();
            } else {
                if (AccessToken.getCurrentAccessToken() != null) {
                    idAction = R.string.ga_ActionSubscribeWithFBFailed;
                } else {
                    idAction = R.string.ga_ActionSubscribeFailed;
                }
                Snackbar.make(coordinatorLayout, UiText.getErrorMessage(baseWSResponse), Snackbar.LENGTH_SHORT).show();
            }
            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenSubscription, idAction);
        }

        @Override
        public void failure(RetrofitError error) {
            // Transport or HTTP failure: the Retrofit message is shown as is, and a failed
            // subscription is recorded.
            Snackbar.make(coordinatorLayout, error.getMessage(), Snackbar.LENGTH_SHORT).show();
            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenSubscription,
                    AccessToken.getCurrentAccessToken() != null ? R.string.ga_ActionSubscribeWithFBFailed : R.string.ga_ActionSubscribeFailed);
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initActionBar and initContent look up the toolbar and the
        // fragment container.
        setContentView(R.layout.activity_authenticate);

        initActionBar();

        // This runs before nestedScrollView is assigned, so the first switchToFragment skips its
        // scroll reset through the null check.
        initContent(savedInstanceState);

        // Hide soft keyboard when clicked on position (outside of a focusable item)
        findViewById(R.id.collapsingToolbarLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
            }
        });

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        nestedScrollView = (FixedNestedScrollView) findViewById(R.id.authenticateScrollView);

        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initContent(Bundle savedInstanceState) {
        // Only on a fresh start. After recreation the fragment manager restores the fragment that
        // was showing, and running this again would reset it to the first screen.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(START_WITH_SIGN_UP_EXTRA, false))
                switchToCreateDetailFragment(false);
            else
                switchToConnectFragment();
        }
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves exactly like back, including the CLOSE_APP_ON_BACK
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    /**
     * Replaces the container without a back-stack entry and records a view of the connection
     * screen.
     */
    public void switchToConnectFragment() {
        switchToFragment(ConnectAccount.class, false);
        AnalyticsTrackers.trackView(this, R.string.ga_ScreenConnection);
    }

    /**
     * Facebook sign-up passes true so back returns to the connect form; the initial sign-up screen
     * passes false.
     */
    public void switchToCreateDetailFragment(boolean addToBackstack) {
        switchToFragment(CreateAccount.class, addToBackstack);
        AnalyticsTrackers.trackView(this, R.string.ga_ScreenSubscription);
    }

    /**
     * Hides the keyboard and expands the toolbar first so the new form starts fully visible. The
     * canonical class name serves as the fragment name for instantiation, as its tag and as its
     * back-stack name.
     */
    public void switchToFragment(Class<? extends Fragment> fragmentClass, boolean addToBackstack) {
        hideSoftKeyboard();
        expandToolbar();

        String fragmentName = fragmentClass.getCanonicalName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, Fragment.instantiate(this, fragmentName), fragmentName);
        if (addToBackstack)
            transaction.addToBackStack(fragmentName);

        transaction.commit();

        // Scrolls back to the top so the new form isn't shown at the previous form's scroll
        // position.
        if (nestedScrollView != null)
            nestedScrollView.scrollTo(0, 0);
    }

    /**
     * Forces the collapsing app bar open by setting the behavior's offset to 0 and then feeding it
     * a nested pre-scroll with dx 0 and dy 1 and a throwaway consumed array. Nothing happens if
     * the app bar has no behavior.
     */
    private void expandToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior)params.getBehavior();

        if(behavior != null) {
            behavior.setTopAndBottomOffset(0);
            behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null, 0, 1, new int[2]);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the default handling. If that handling only pops a fragment
        // from the back stack, the activity stays open with the result already set.
        if(getIntent().getBooleanExtra(CLOSE_APP_ON_BACK, false)) {
            setResult(ResultCode_CLOSE_APP);
        }

        super.onBackPressed();
    }

    /**
     * Leaves without an account: clears any stored token and user data, returns ResultCode_LATER
     * and records the choice.
     */
    public void later() {
        PreferenceHelper.clearAccessToken();
        PreferenceHelper.clearFullUser();

        setResult(ResultCode_LATER);

        // Analytics
        AnalyticsTrackers.trackAction(this, R.string.ga_ScreenConnection, R.string.ga_ActionLater);

        finish();
    }

    /**
     * Stores the access token and its validity from the given login.
     *
     * @param login The Login that was retrieve from the connexion
     */
    private void validateAccessToken(Login login) {
        // Store user information
        PreferenceHelper.setAccessToken(login.accessToken);
        PreferenceHelper.setAccessTokenValidity(login.accessTokenExpirationDate);
    }

    /**
     * Reached through handleUserInformationUpdatedSuccess, only after the user data has been
     * fetched following a login.
     */
    private void connectionValidated() {
        setResult(ResultCode_USER_CONNECTED);
        finish();
    }


    //---------------------------------------------------------------------------------------------


    // CREATION of a user


    public void createUser() {

        // Here, we have to determine the type of registration
        // Is this a Facebook registration ? or a local registration
        if (AccessToken.getCurrentAccessToken() == null) {  // LOCAL Registration
            // With no Facebook session the account is local, so it needs the password stored in
            // preferences.
            createUserWithPassword();
            return;         // Quick exit method here
        }

        createUserFacebook();

    }

    /**
     * Both creation paths share buildUserWsParamsBase and callbackResponseCreate; they differ only
     * in the credential added, a password here and the Facebook token below.
     */
    public void createUserWithPassword() {

        UserWSParams user = buildUserWsParamsBase()
                .setPassword(PreferenceHelper.getUserPassword())       // Add password for local account
                .build();

        DataProvider.UserWS.createUser(user, callbackResponseCreate);

    }

    /**
     * Needs a current Facebook access token, because getToken is called on it directly; createUser
     * checks for one before calling this.
     */
    public void createUserFacebook() {

        UserWSParams user = buildUserWsParamsBase()
                .setFbToken(AccessToken.getCurrentAccessToken().getToken())
                .build();

        DataProvider.UserWS.createUserFacebook(user, callbackResponseCreate);

    }

    /**
     * Every field comes from PreferenceHelper, so the create-account form must have saved them
     * first. For Facebook sign-ups the birthday was stored through transformToPref.
     */
    private UserWSParams.Builder buildUserWsParamsBase() {

        return new UserWSParams.Builder()
                .setEmail(PreferenceHelper.getUserMail())
                .setLogin(PreferenceHelper.getUserNickname())
                .setStudyLevel(new StudyLevelWSParams.Builder()
                        .setPrimary(PreferenceHelper.getUserStudyLevelPrimary())
                        .setSecondary(PreferenceHelper.getUserStudyLevelSecondary())
                        .build())
                .setLocation(PreferenceHelper.getUserCity())
                .setBirthdate(PreferenceHelper.getUserBirthday());

    }



    //---------------------------------------------------------------------------------------------


    // STUFF


    public void hideSoftKeyboard() {

        // Only a focused view attached to a window has a token to hide the keyboard from; with no
        // focus, nothing happens.
        if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
            View focusedView = this.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Both delegate to nestedScrollView, which is assigned at the end of onCreate, so fragments
     * must not call them earlier.
     */
    public void registerChildDropFocus(View view) {
        nestedScrollView.registerChildDropFocus(view);
    }

    public void unregisterChildDropFocus(View view) {
        nestedScrollView.unregisterChildDropFocus(view);
    }


    // CONNECTION


    public void loginUser() {
        // The connect form must have stored the login and password in preferences before calling
        // this.
        UserWSParams connectionUser = new UserWSParams.Builder()
                .setLogin(PreferenceHelper.getUserLogin())
                .setPassword(PreferenceHelper.getUserPassword()).build();

        // Runs on the io scheduler and delivers on the main thread, so the callbacks may show
        // Snackbars and change fragments. cache lets any later subscriber receive the same result
        // without repeating the call.
        loginSubscription = DataProvider.UserWS.loginUser(connectionUser)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).cache()
                .subscribe(new Observer<LoginWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Snackbar.make(coordinatorLayout, e.getMessage(), Snackbar.LENGTH_LONG).show();
                        AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectFail);
                    }

                    @Override
                    public void onNext(LoginWSResponse loginWSResponse) {
                        // The service can answer normally with isSuccess false. That case shows
                        // the server's error through UiText instead of reaching onError.
                        if (loginWSResponse.isSuccess()) {

                            validateAccessToken(loginWSResponse.login);

                            // Within this activity, registerGcm is called only from this
                            // password-login path.
                            registerGcm();

                            // The activity isn't finished here; it finishes once the base class
                            // reports success through handleUserInformationUpdatedSuccess.
                            callAndGetUserInformation();

                            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectSucess);
                        } else {
                            Snackbar.make(coordinatorLayout, UiText.getErrorMessage(loginWSResponse), Snackbar.LENGTH_LONG).show();
                            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectFail);
                        }


                    }
                });
    }

    /**
     * Fetch user information from the webservice to know if there's an account already set
     * for this Facebook connexion, or else the user will have to subscribe
     */
    public void loginUserFacebook() {
        // Needs a current Facebook access token, because getToken is called on it directly.
        requestConnectWithFacebook = DataProvider.UserWS.loginUserWithFacebook(new UserFacebookWSParams(AccessToken.getCurrentAccessToken().getToken()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).cache()
                .subscribe(new Subscriber<LoginWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the Facebook token on error makes a later createUser take the
                        // local registration path.
                        AccessToken.setCurrentAccessToken(null);

                        AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectWithFBFail);
                    }

                    @Override
                    public void onNext(LoginWSResponse baseWSResponse) {
                        if (baseWSResponse.isSuccess()) {
                            validateAccessToken(baseWSResponse.login);

                            callAndGetUserInformation();

                            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectWithFBSucess);

                        } else {

                            // Only the server debug text "No account" leads to the sign-up form
                            // prefilled from Facebook; any other refusal just records the failure.
                            if (TextUtils.equals("No account", baseWSResponse.error.debug))
                                getFacebookUserInformation();

                            AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionConnectWithFBFail);
                        }
                    }
                });
    }

    /**
     * Sends an asynchronous Graph API me request for name, email and birthday. The callback clears
     * earlier form data and saves each non-empty field. It opens the create-account form on the
     * back stack even when me is null.
     */
    private void getFacebookUserInformation() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        PreferenceHelper.clearFullUser();

                        if (me != null) {

                            String name = getJSONStringValue(me, FACEBOOK_FIELD_NAME);
                            if (!TextUtils.isEmpty(name))
                                PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userNickname, name);

                            String email = getJSONStringValue(me, FACEBOOK_FIELD_EMAIL);
                            if (!TextUtils.isEmpty(email))
                                PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userMail, email);

                            String birthday = getJSONStringValue(me, FACEBOOK_FIELD_BIRTHDAY);
                            // Facebook sends MM/dd/yyyy; the value is converted before storing, so
                            // 07/14/1998 becomes 1998-07-14.
                            if (!TextUtils.isEmpty(birthday))
                                PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userBirthday, transformToPref(birthday));
                        }

                        switchToCreateDetailFragment(true);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", FACEBOOK_FIELD_NAME + "," + FACEBOOK_FIELD_EMAIL + "," + FACEBOOK_FIELD_BIRTHDAY);
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Reformats an MM/dd/yyyy date as yyyy-MM-dd, for example 03/02/2001 to 2001-03-02. If the
     * input doesn't parse, it is returned unchanged.
     */
    protected String transformToPref(String birthdateFromFacebook) {
        try {
            birthdateFromFacebook = getSaveFormatter().format(getFacebookFormatter().parse(birthdateFromFacebook));
        } catch (ParseException e) {
        }
        return birthdateFromFacebook;
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    protected DateFormat getSaveFormatter() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    protected DateFormat getFacebookFormatter() {
        return new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
    }

    /**
     * Returns null when the field is absent or can't be read as a string. Callers treat null and
     * empty alike through TextUtils.isEmpty.
     */
    private String getJSONStringValue(JSONObject me, String jsonField) {
        String value = null;
        if (me.has(jsonField)) {
            try {
                value = me.getString(jsonField);
            } catch (JSONException e) {
            }
        }
        return value;
    }

    @Override
    protected void onDestroy() {
        // Stops delivery of pending results, so their callbacks don't touch the views of a
        // destroyed activity.
        if (requestConnectWithFacebook != null) {
            requestConnectWithFacebook.unsubscribe();
        }

        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }

        // The creation request uses a Retrofit callback rather than an Rx subscription, so it is
        // cancelled instead of unsubscribed.
        if (callbackResponseCreate != null) {
            callbackResponseCreate.cancel();
        }

        if (passwordSubscription != null) {
            passwordSubscription.unsubscribe();
        }

        super.onDestroy();
    }


    // FORGOT PASSWORD



    public void forgotPassword(String recoverEmail) {
        // An empty or null address sends nothing and shows no message.
        if (!TextUtils.isEmpty(recoverEmail)) {
            UserWSParams sendPasswordUser = new UserWSParams.Builder().setEmail(recoverEmail).build();
            passwordSubscription = DataProvider.UserWS.retrievePassword(sendPasswordUser)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).cache()
                    .subscribe(new Observer<BaseWSResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Snackbar.make(coordinatorLayout, e.getMessage(), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onNext(BaseWSResponse baseWSResponse) {
                            if (baseWSResponse.isSuccess()) {
                                // Only successful reset requests are recorded in analytics;
                                // failures just show the server's error.
                                AnalyticsTrackers.trackAction(AuthenticationActivity.this, R.string.ga_ScreenConnection, R.string.ga_ActionPasswordLost);

                                Snackbar.make(coordinatorLayout, R.string.resetPasswordSuccess, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(coordinatorLayout, UiText.getErrorMessage(baseWSResponse), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {

        // This is the final step of both login paths, once callAndGetUserInformation has
        // succeeded.
        connectionValidated();

    }


    // REGISTER FOR GCM


    private void registerGcm() {
        // Build intent for service initialisation
        Intent intent = new Intent(this, RegistrationService.class);
        // Starts RegistrationService with an intent that carries no extras; the login flow
        // continues without waiting for it.
        startService(intent);
    }


}
