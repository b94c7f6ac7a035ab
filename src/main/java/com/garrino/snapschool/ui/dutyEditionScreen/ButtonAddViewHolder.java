package com.garrino.snapschool.ui.dutyEditionScreen;

import android.view.View;

/**
 * View holder for a "button add" item in image recycler view
 */
public class ButtonAddViewHolder extends BaseHolder {


    public ButtonAddViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Nothing to bind: the add click is wired at creation.
     */
    @Override
    public void bindData(ImageRecyclerAdapter adapter, int position) {
    }
}
