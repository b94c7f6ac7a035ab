/*
 * Shows the signed-in user's profile and account form, saves profile or password changes, and logs
 * the user out. When the views are bound, the profile is loaded on an I/O thread while a progress
 * bar shows. The result then fills the form and the counters on the main thread, or a retry layout
 * appears if the load fails. Saving either chains a password change before a profile update, or
 * sends only the profile update. Both save paths report through one Snackbar observer. The most
 * recent request's subscription is held in mSubscription and released in onDestroy, and an auth
 * change from the host resets the form and reloads the profile.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.AuthenticationChangeListener;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ResponseStat;
import com.garrino.snapschool.data.model.User;
import com.garrino.snapschool.data.model.ws.params.ChangePasswordWSParams;
import com.garrino.snapschool.data.model.ws.params.NotificationSettingsWSParams;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.data.model.ws.response.UserProfileWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.common.AccountBaseFragment;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public class AccountFragment extends AccountBaseFragment implements AuthenticationChangeListener {

    private TextView totalPost;
    private TextView rightAnswer;
    private TextView popularity;
    private View contentView;
    private ProgressBar progressBar;
    private LinearLayout noInternetLayout;

    /**
     * Starts as an empty subscription so onDestroy can call isUnsubscribed before any request has
     * run; each fetch or save replaces it.
     */
    private Subscription mSubscription = Subscriptions.empty();

    private TextView nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; widget lookups, click wiring and the first profile load happen
        // in bindView.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    protected void bindView(View rootView) {
        super.bindView(rootView);

        contentView = rootView.findViewById(R.id.content);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        nickname = (TextView) rootView.findViewById(R.id.userNickname);
        totalPost = (TextView) rootView.findViewById(R.id.nbPost);
        rightAnswer = (TextView) rootView.findViewById(R.id.nbRightAnswer);
        popularity = (TextView) rootView.findViewById(R.id.popularity);
        Button sendProfile = (Button) rootView.findViewById(R.id.sendUpdate);
        Button logout = (Button) rootView.findViewById(R.id.logout);
        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.noInternetLayout);

        sendProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is changed only when both the current and new password fields
                // report non-empty; with only one filled in, just the profile is sent and the
                // password stays as it was.
                if(!newPassword.isEmpty() && !password.isEmpty()) {
                    changePasswordAndSendProfile(password.getEditText().getText().toString(), newPassword.getEditText().getText().toString());
                } else {
                    sendProfile();
                }
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnect();
            }
        });

        noInternetLayout.findViewById(R.id.refreshNoInternet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry hides the error layout and clears the country field's dependent data
                // before fetching again; fetchUserProfile shows the progress bar itself.
                hideErrorView();
                country.setDependentData(null);
                fetchUserProfile();
            }
        });

        // The first profile load starts as soon as the views are bound.
        fetchUserProfile();
    }

    @Override
    protected void initFormFields() {
        super.initFormFields();
        // Account editing asks for the current and new password instead of a confirmation field.
        passwordConfirmation.setVisibility(View.GONE);
        password.setVisibility(View.VISIBLE);
        newPassword.setVisibility(View.VISIBLE);
    }

    public void disconnect() {
        // Logs out on the server, then drops the stored token and user, then lets the host
        // activity switch its UI to signed-out when it implements the listener.
        DataProvider.UserWS.logout();
        PreferenceHelper.clearAccessToken();
        PreferenceHelper.clearFullUser();
        if (getActivity() instanceof AuthenticationChangeListener) {
            ((AuthenticationChangeListener) getActivity()).updateUIAfterAuthenticationChange(false);
        }
    }

    public void fetchUserProfile() {
        showLoadingView();

        // The request runs on the I/O scheduler and its callbacks on the main thread because they
        // touch views; the subscription is kept so onDestroy can cancel it.
        mSubscription = DataProvider.UserWS.getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onUserProfileFetched());
    }

    private Observer<? super UserProfileWSResponse> onUserProfileFetched() {
        return new Observer<UserProfileWSResponse>() {
            @Override
            public void onCompleted() {
                hideLoadingView();
                showContent();
            }

            @Override
            public void onError(Throwable e) {
                // On failure the content visibility is left alone and the retry layout is shown
                // instead.
                hideLoadingView();
                showErrorView();
            }

            @Override
            public void onNext(UserProfileWSResponse userProfileWSResponse) {
                User profile = userProfileWSResponse.user;
                if (profile != null) {
                    setUserPoints(profile.points, profile.responseCount);
                    setUserNickname(profile.login);
                    setUserEmail(profile.email);
                    setCountry(profile.locale);
                    setDate(profile.birthdate);
                    // The city needs a location; without one, setCity is not called and the city
                    // field keeps whatever it held.
                    if (profile.location != null) {
                        setCity(profile.locale, profile.location.locality);
                    }
                    setStudyPrimary(profile.studyLevel.primary);
                    setStudySecondary(profile.studyLevel.secondary);
                }
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, focus moves to the content once it is bound, and a screen
        // view is tracked. ViewPager can call this before the view exists, while contentView is
        // still null.
        if(isVisibleToUser) {
            if(contentView != null) {
                contentView.requestFocus();
            }
            innerScreenTracking();
        }
    }

    @Override
    public void setUserNickname(String nickname) {
        // Base handling of the nickname is kept; this also shows it in the header TextView.
        super.setUserNickname(nickname);
        this.nickname.setText(nickname);
    }

    private void showLoadingView() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        progressBar.setVisibility(View.GONE);
    }

    private void showErrorView() {
        noInternetLayout.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        noInternetLayout.setVisibility(View.GONE);
    }

    private void showContent() {
        contentView.setVisibility(View.VISIBLE);
        contentView.requestFocus();
    }

    /**
     * Popularity comes from the profile's points. The total and best counts are written only when
     * a stat is present; otherwise their old text stays. Example: points 42 with total 7 and best
     * 3 shows "42", "7" and "3".
     */
    public void setUserPoints(int popularityCount, ResponseStat responseStat) {
        this.popularity.setText(String.valueOf(popularityCount));
        if (responseStat != null) {
            this.totalPost.setText(String.valueOf(responseStat.total));
            this.rightAnswer.setText(String.valueOf(responseStat.best));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    private void changePasswordAndSendProfile(String password, final String newPassword) {
        ChangePasswordWSParams params = new ChangePasswordWSParams(password, newPassword);

        // concatMap runs the profile update only after the password change has answered, keeping
        // the two requests in order.
        mSubscription = DataProvider.UserWS.changePassword(params)
                .concatMap(new Func1<LoginWSResponse, Observable<BaseWSResponse>>() {
                    @Override
                    public Observable<BaseWSResponse> call(LoginWSResponse loginWSResponse) {
                        Observable<BaseWSResponse> observable;
                        // Only a successful change stores the returned token, its expiry and the
                        // new password before the profile update is sent.
                        if (loginWSResponse.isSuccess()) {
                            PreferenceHelper.setAccessToken(loginWSResponse.login.accessToken);
                            PreferenceHelper.setAccessTokenValidity(loginWSResponse.login.accessTokenExpirationDate);

                            PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userPassword, newPassword);

                            observable = DataProvider.UserWS.updateUserProfile(buildUserWSParams());
                        } else {
                            // A failed change is passed on unchanged, so onProfileSent sees
                            // isSuccess false and shows the error Snackbar; no profile update is
                            // sent.
                            observable = Observable.just(loginWSResponse);
                        }
                        return observable;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onProfileSent());
    }


    private void sendProfile() {
        // Profile-only save, with the same threading and result handling as the password path.
        mSubscription = DataProvider.UserWS.updateUserProfile(buildUserWSParams())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onProfileSent());
    }

    private UserWSParams buildUserWSParams() {
        // Every value is read from PreferenceHelper rather than from the views in this file, so
        // the request carries what has been saved there.
        return new UserWSParams.Builder()
                .setEmail(PreferenceHelper.getUserMail())
                .setLogin(PreferenceHelper.getUserNickname())
                .setStudyLevel(new StudyLevelWSParams.Builder()
                        .setPrimary(PreferenceHelper.getUserStudyLevelPrimary())
                        .setSecondary(PreferenceHelper.getUserStudyLevelSecondary())
                        .build())
                .setNotificationSettings(new NotificationSettingsWSParams.Builder()
                        .setFriendRequest(PreferenceHelper.getNotificationFriendRequest())
                        .setExamResponse(PreferenceHelper.getNotificationExamResponse())
                        .setExamResponseOwner(PreferenceHelper.getNotificationExamResponseOwner())
                        .setExamResponseFavorite(PreferenceHelper.getNotificationExamResponseFavorite())
                        .build())
                .setBirthdate(PreferenceHelper.getUserBirthday())
                .setLocation(PreferenceHelper.getUserCity())
                .build();
    }

    private Observer<BaseWSResponse> onProfileSent() {
        return new Observer<BaseWSResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A thrown error and a server-side failure in onNext show the same message.
                Snackbar.make(rootView, R.string.updateProfileError, Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onNext(BaseWSResponse baseWSResponse) {
                // On success both password fields are emptied so that the next save, which checks
                // them in the click handler, does not attempt the change again.
                if(baseWSResponse.isSuccess()) {
                    Snackbar.make(rootView, R.string.updateProfileSuccess, Snackbar.LENGTH_SHORT).show();
                    password.getEditText().setText("");
                    newPassword.getEditText().setText("");
                } else {
                    Snackbar.make(rootView, R.string.updateProfileError, Snackbar.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    protected boolean needScreenTrackingId() {
        // Tells the base class that this screen is tracked under its own analytics screen name.
        return true;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenMyInformations;
    }

    @Override
    protected boolean shouldFillPasswordField() {
        // Tells the base class not to fill the password field on this screen.
        return false;
    }

    /*********************************************
     ************* AuthenticationChangeListener
     *********************************************/


    @Override
    public void updateUIAfterAuthenticationChange(boolean isAuthenticated) {
        // The form is reset on every auth change, but the profile is reloaded only when signed in.
        initFormFields();
        if (isAuthenticated) fetchUserProfile();
    }
}
