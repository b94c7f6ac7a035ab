package com.garrino.snapschool.ui.dutyEditionScreen;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base view holder for an item in image recycler view
 */
public abstract class BaseHolder extends RecyclerView.ViewHolder {

    public BaseHolder(View itemView) {
        super(itemView);
    }

    /**
     * Fills this holder's views for the item at position, read through the adapter.
     */
    public abstract void bindData(ImageRecyclerAdapter adapter, int position);
}
