package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.View;
import android.widget.RatingBar;

import com.garrino.snapschool.R;
import com.garrino.snapschool.utils.ContactUtils;

/**
 * Display a dialog with a star rating view. A listener is notified when a star is choosed to rate the app.
 */
public class StarRatingDialog extends DialogFragment {
    public static final String TAG = StarRatingDialog.class.getSimpleName();

    private StarRatingListener mListener;
    private AppCompatRatingBar mRatingBar;

    /**
     * An existing dialog found under TAG is shown again as is, unless it is still added; the
     * listener is only set on a newly created one, so a reused dialog keeps its earlier listener.
     */
    public static void showDialog(FragmentManager fm, StarRatingListener listener) {
        StarRatingDialog ratingDialog = (StarRatingDialog) fm.findFragmentByTag(TAG);

        if (ratingDialog == null) {
            ratingDialog = new StarRatingDialog();
            ratingDialog.setStarRatingListener(listener);
        }

        if (!ratingDialog.isAdded()) {
            ratingDialog.show(fm, TAG);
        }
    }

    private void setStarRatingListener(StarRatingListener listener){
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_star_rating, null);
        mRatingBar = (AppCompatRatingBar) dialogRoot.findViewById(R.id.star_rating_bar);
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if(mListener != null){
                    // The rating is truncated to an int, e.g. 3.5 stars gives 3.
                    mListener.rated((int)mRatingBar.getRating());
                }
                // Cleared after the first call, so the listener fires at most once per dialog.
                mListener = null;
                dismiss();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogRoot);
        // Not cancelable, so the dialog closes only through a rating or through onPause.
        dialogBuilder.setCancelable(false);

        return dialogBuilder.create();
    }

    @Override
    public void onDestroy() {
        // Drops the listener so the destroyed fragment holds no reference to it.
        mListener = null;

        super.onDestroy();
    }

    public static void redirectUserToStore(Context context){
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://details?id=com.garrino.snapschool"));
        if (marketIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(marketIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on every pause, so the dialog is not still open when the host comes back to
        // the foreground.
        dismiss();
    }

    /**
     * Listener used when a rating value (the nb of stars has been choosed by a user)
     */
    public interface StarRatingListener {
        void rated(int rate);
    }

    public static class MailOrStoreRatingListener implements StarRatingListener {
        private Context context;

        public MailOrStoreRatingListener(Context context) {
            this.context = context;
        }

        @Override
        public void rated(int rate) {
            // Ratings 0 to 3 open the mail, 4 and above open the store.
            if (rate <= 3) {
                ContactUtils.mailUsForIdea(context);
            } else {
                StarRatingDialog.redirectUserToStore(context);
            }
        }
    }
}
