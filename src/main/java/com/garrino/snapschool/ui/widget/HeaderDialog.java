/*
 * A configurable dialog fragment with a coloured header image, an optional title, a message and up
 * to two buttons. The setters only store values in fields. onCreateDialog inflates the layout,
 * looks up the views and calls fillView to apply the stored values. The setters must therefore be
 * called before the dialog is created. Fields are protected so subclasses can read or extend the
 * setup.
 */
package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class HeaderDialog extends DialogFragment {
    public static final String TAG = HeaderDialog.class.getSimpleName();

    /**
     * -1 means the layout's own colours are kept. An opaque white passed to setColor is also -1
     * and is treated the same way.
     */
    @ColorInt
    protected int color = -1;
    protected String titleString;
    /**
     * Applied to both title and message. NO_GRAVITY unless setTextGravity is called.
     */
    protected int textGravity = Gravity.NO_GRAVITY;
    protected String message;
    @DrawableRes
    protected int drawable;
    protected boolean gravityBottom;
    protected String positiveText;
    protected String negativeText;
    protected DialogButtonClickListener listener;

    protected FrameLayout header;
    protected ImageView image;
    protected TextView title;
    protected TextView content;
    protected Button negativeBtn;
    protected Button positiveBtn;

    public interface DialogButtonClickListener {
        void onPositiveBtnClick();
        void onNegativeBtnClick();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_header, null);
        header = (FrameLayout) dialogRoot.findViewById(R.id.dialogHeaderLayout);
        image = (ImageView) dialogRoot.findViewById(R.id.dialogImage);
        title = (TextView) dialogRoot.findViewById(R.id.dialogTitle);
        content = (TextView) dialogRoot.findViewById(R.id.dialogContent);
        negativeBtn = (Button) dialogRoot.findViewById(R.id.dialogNegativeBtn);
        positiveBtn = (Button) dialogRoot.findViewById(R.id.dialogPositiveBtn);
        fillView();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogRoot);
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Needs the views already looked up, so it can run only after onCreateDialog has assigned
     * them.
     */
    public void fillView() {
        if(color != -1) {
            header.setBackgroundColor(color);
            positiveBtn.setTextColor(color);
        }
        // An empty or unset title leaves the title view at its layout visibility.
        if(!TextUtils.isEmpty(titleString)) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleString);
            title.setGravity(textGravity);
        }
        // Message and gravity are always applied, even when no message was set.
        content.setText(message);
        content.setGravity(textGravity);
        image.setImageResource(drawable);
        if (gravityBottom) {
            // Replaces the XML layout params, pinning the image to the bottom centre of the
            // header.
            image.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        // A button appears only when its text is non-empty. Its click calls the listener with no
        // null check, so setButtons needs a listener whenever a text is given. The buttons do not
        // dismiss the dialog; the listener has to do that.
        if (!TextUtils.isEmpty(positiveText)) {
            positiveBtn.setText(positiveText);
            positiveBtn.setVisibility(View.VISIBLE);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onPositiveBtnClick();
                }
            });
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeBtn.setText(negativeText);
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onNegativeBtnClick();
                }
            });
        }
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.titleString = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTextGravity(int textGravity) {
        this.textGravity = textGravity;
    }

    public void setImage(@DrawableRes int drawable, boolean gravityBottom) {
        this.drawable = drawable;
        this.gravityBottom = gravityBottom;
    }

    /**
     * A null or empty text hides that button, because fillView skips it.
     */
    public void setButtons(String positiveText, String negativeText, DialogButtonClickListener listener) {
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.listener = listener;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closed on every pause; it is not shown again when the fragment resumes.
        dismiss();
    }
}
