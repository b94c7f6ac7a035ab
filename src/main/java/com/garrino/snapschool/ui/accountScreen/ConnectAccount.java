/*
 * A login screen fragment: an email and password form, a Facebook login button, and links to
 * create an account, register later or recover a forgotten password. Every action is handed to the
 * host, which is cast to AuthenticationActivity, so the fragment works only inside that activity.
 * The two text fields are bound to stored preference keys through InputWithImage. They are
 * registered with the activity's drop-focus handling when the view is built and unregistered in
 * onDestroyView. Facebook login results come back through onActivityResult to the CallbackManager
 * made in onCreate, which fires the callback registered on the LoginButton.
 */
package com.garrino.snapschool.ui.accountScreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.AuthenticationActivity;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.widget.ForgottenPasswordDialog;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

public class ConnectAccount extends Fragment implements ForgottenPasswordDialog.Listener {

    private EditText login;
    private EditText password;
    private CallbackManager facebookCallbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Created in onCreate so it exists before onViewCreated registers the LoginButton callback
        // with it and before any activity result is forwarded to it.
        facebookCallbackManager = CallbackManager.Factory.create();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Hides the up arrow, but only when the host is an AppCompatActivity. A detached fragment
        // (null activity) is skipped.
        if(getActivity() != null && getActivity() instanceof AppCompatActivity)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager. Without this, the LoginButton
        // callback's onSuccess would never run.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes the two registerChildDropFocus calls in initFormFields before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        ((AuthenticationActivity) getActivity()).unregisterChildDropFocus(login);
        ((AuthenticationActivity) getActivity()).unregisterChildDropFocus(password);

        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_account, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable Bundle savedInstanceState) {
        initButtons(rootView);
        initFormFields(rootView);
    }

    private void initButtons(View rootView) {
        // Set up the login form.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthenticationActivity) getActivity()).hideSoftKeyboard();
            }
        });
        rootView.findViewById(R.id.needCreateAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any Facebook token before opening account creation, so CreateAccount sees
                // a null token and keeps its password fields visible.
                AccessToken.setCurrentAccessToken(null);
                ((AuthenticationActivity) getActivity()).switchToCreateDetailFragment(true);
            }
        });
        rootView.findViewById(R.id.letsGoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        LoginButton loginButton = rootView.findViewById(R.id.login_button);
        //clear the token to force the connect facebook at each begin
        AccessToken.setCurrentAccessToken(null);

        // Login is started from this fragment, so the result arrives in this fragment's
        // onActivityResult rather than only the activity's.
        loginButton.setFragment(this);
        loginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Stores the token as current before the activity's Facebook login, so later
                // getCurrentAccessToken calls, such as CreateAccount's checks, see it as non-null.
                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                ((AuthenticationActivity) getActivity()).loginUserFacebook();
            }

            // Cancel and error leave the screen unchanged.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
        rootView.findViewById(R.id.registerLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthenticationActivity) getActivity()).later();
            }
        });
        rootView.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgottentPasswordDialog();
            }
        });
    }

    private void showForgottentPasswordDialog() {
        // This fragment is the dialog's listener, so the entered email comes back through
        // onNewPasswordRequested.
        ForgottenPasswordDialog dialog = new ForgottenPasswordDialog();
        dialog.setListener(this);
        dialog.show(getActivity().getSupportFragmentManager(), ForgottenPasswordDialog.TAG);
    }

    @Override
    public void onNewPasswordRequested(String email) {
        ((AuthenticationActivity) getActivity()).forgotPassword(email);
    }

    private void initFormFields(View rootView) {
        InputWithImage mailInputWithImage = rootView.findViewById(R.id.email);
        // The field is tied to the KEY_userLogin preference key. loginUser is later called with no
        // arguments, so the typed values are not passed from here.
        mailInputWithImage.initFromPrefAndWatcher(PreferenceHelper.KEY_userLogin);

        login = mailInputWithImage.getEditText();
        ((AuthenticationActivity) getActivity()).registerChildDropFocus(login);
        login.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validates as soon as focus leaves the field, so an empty field shows its error
                // at once.
                if (!hasFocus) isRequiredLogin();
            }
        });
        InputWithImage passwordInputWithImage = rootView.findViewById(R.id.password);
        passwordInputWithImage.initFromPrefAndWatcher(PreferenceHelper.KEY_userPassword);

        password = passwordInputWithImage.getEditText();
        ((AuthenticationActivity) getActivity()).registerChildDropFocus(password);
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) isRequiredPassword();
            }
        });
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's Done action on the password field submits the form. Returning
                // false leaves the action unconsumed, so the default handling still runs.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                }
                return false;
            }
        });
    }

    /**
     * The activity is asked to log in only when neither field is empty.
     */
    private void attemptLogin() {
        if (isAllRequiredFieldFilled()) {
            ((AuthenticationActivity) getActivity()).loginUser();
        }
    }

    /**
     * Both checks always run, so both fields can show an error at the same time. Focus goes to the
     * first empty field: if both are empty, login gets focus; if only the password is empty,
     * password gets it. Returns true only when both fields have text.
     */
    private boolean isAllRequiredFieldFilled() {
        boolean cancel = false;
        View focusView = null;
        if (isRequiredLogin()) {
            focusView = login;
            cancel = true;
        }
        if (isRequiredPassword()) {
            if (focusView == null) focusView = password;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        }
        return !cancel;
    }

    /**
     * Returns true when the field is empty, that is, required but missing. The old error is
     * cleared first so it disappears once text is entered. TextUtils.isEmpty counts
     * whitespace-only text as filled.
     */
    private boolean isRequiredLogin() {
        boolean required = false;
        login.setError(null);
        String emailString = login.getText().toString();
        if (TextUtils.isEmpty(emailString)) {
            login.setError(getString(R.string.error_field_required));
            required = true;
        }
        return required;
    }

    /**
     * Same rule as isRequiredLogin, applied to the password field.
     */
    private boolean isRequiredPassword() {
        boolean required = false;
        // Reset errors.
        password.setError(null);

        String passwordString = password.getText().toString();
        if (TextUtils.isEmpty(passwordString)) {
            password.setError(getString(R.string.error_field_required));
            required = true;
        }
        return required;
    }

    private boolean isMailFilled() {
        return !isRequiredLogin() && (Patterns.EMAIL_ADDRESS.matcher(PreferenceHelper.getUserLogin()).matches());
    }

}
