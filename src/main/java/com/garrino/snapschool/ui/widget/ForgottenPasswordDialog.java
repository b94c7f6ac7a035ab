/*
 * Shows a modal dialog asking for an email address. The positive button checks that the text is
 * non-empty and matches the platform email pattern. A valid address goes to the optional listener
 * and the dialog closes; invalid text gets an error and the dialog stays open. The dialog is
 * dismissed whenever the fragment pauses.
 */
package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrino.snapschool.R;

public class ForgottenPasswordDialog extends DialogFragment {

    public static final String TAG = ForgottenPasswordDialog.class.getSimpleName();

    private Listener listener;

    private EditText editText;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is inflated without a parent because the AlertDialog provides the container.
        View dialogRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_forgotten_password, null);
        bindView(dialogRoot);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogRoot);
        // Back and outside taps do not close it; only the two buttons or a pause do.
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    private void bindView(View dialogRoot) {
        Button negativeBtn = (Button) dialogRoot.findViewById(R.id.dialogNegativeBtn);
        Button positiveBtn = (Button) dialogRoot.findViewById(R.id.dialogPositiveBtn);
        editText = (EditText) dialogRoot.findViewById(R.id.forgottenPwdEditText);
        // These are buttons from the layout, not AlertDialog buttons, so each one has to call
        // dismiss itself.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = editText.getText().toString();
                if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // With no listener set, a valid address still closes the dialog, but the email
                    // goes nowhere.
                    if (listener != null) {
                        listener.onNewPasswordRequested(email);
                    }
                    dismiss();
                } else {
                    editText.setError(getString(R.string.invalid_email));
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onPause() {
        // Dismissing on every pause closes the dialog when the screen goes to the background; it
        // is not kept on return.
        super.onPause();
        dismiss();
    }

    public interface Listener {
        void onNewPasswordRequested(String email);
    }
}
