/*
 * An account creation fragment built on AccountBaseFragment, which supplies the newPassword,
 * password and passwordConfirmation fields and isPasswordConfirmed. The validate button checks the
 * required fields stored in PreferenceHelper, then the password confirmation, and only then asks
 * AuthenticationActivity to create the user; each failure shows a Snackbar instead. A current
 * Facebook access token changes the rules: the password fields are hidden and the confirmation
 * check is skipped.
 */
package com.garrino.snapschool.ui.accountScreen;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.AuthenticationActivity;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.common.AccountBaseFragment;
import com.facebook.AccessToken;

public class CreateAccount  extends AccountBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, @Nullable Bundle savedInstanceState) {
        // The base class runs first, before this screen's own button listeners are attached.
        super.onViewCreated(rootView, savedInstanceState);

        rootView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isAllRequiredFieldFilled()) {
                    // With a Facebook token the password fields are hidden by initFormFields, so
                    // confirmation is not required.
                    if (isPasswordConfirmed() || AccessToken.getCurrentAccessToken() != null) {
                    ((AuthenticationActivity) getActivity()).createUser();
                    } else {
                        Snackbar.make(rootView, R.string.passwordNotConfirmed, Snackbar.LENGTH_SHORT).show();
                        // On a mismatch the stored password is cleared, so the user must enter it
                        // again.
                        PreferenceHelper.clearPassword();
                    }
                } else {
                    Snackbar.make(rootView, R.string.needAllRequiredFields, Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean isAllRequiredFieldFilled() {
        // Field values are checked from preferences, not read from the views. The flag tells
        // PreferenceHelper whether a Facebook token is present.
        return PreferenceHelper.requiredFormFieldIsFilled(AccessToken.getCurrentAccessToken() != null);
    }

     @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        // Shows the up arrow, unlike ConnectAccount, which hides it.
        if(activity != null && activity instanceof AppCompatActivity)
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void initFormFields() {
        super.initFormFields();
        // newPassword is always hidden on this screen, with or without Facebook.
        newPassword.setVisibility(View.GONE);
        // A Facebook account needs no password
        if (AccessToken.getCurrentAccessToken() != null) {
            password.setVisibility(View.GONE);
            passwordConfirmation.setVisibility(View.GONE);
        }
    }

}
