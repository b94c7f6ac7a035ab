/*
 * Holds the single text view of a list header row and sets its text from a string resource id,
 * which the in-app adapter supplies for position 0.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrino.snapschool.R;

public class HeaderTextViewHolder extends RecyclerView.ViewHolder {

    /**
     * Found by the dutyTitle id, so the inflated header layout must contain a TextView with that
     * id.
     */
    TextView description;

    public HeaderTextViewHolder(View itemView) {
        super(itemView);
        description = (TextView) itemView.findViewById(R.id.dutyTitle);
    }

    public void setTextHeader(@StringRes int textHeaderResId) {
        description.setText(textHeaderResId);
    }
}
