/*
 * Creates the row holder for a view type: DESCRIPTION gets a DescriptionViewHolder, and RESPONSE
 * or any other value gets a ResponseViewHolder, each inflated from the layout its class names.
 */
package com.garrino.snapschool.ui.dutyDetailScreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DutyItemType {

    public static final int DESCRIPTION = 0;
    public static final int RESPONSE = 1;

    public static RecyclerView.ViewHolder getViewHolder(int itemType, ViewGroup parent, ResponseAdapter.ResponseListener listener, Context context) {
        View itemView;
        RecyclerView.ViewHolder holder;

        switch (itemType) {
            case DESCRIPTION:
                itemView = buildItem(parent, DescriptionViewHolder.getLayoutResId());
                holder = new DescriptionViewHolder(context, itemView, listener);
                break;
            case RESPONSE:
            default://fall down on purpose
                itemView = buildItem(parent, ResponseViewHolder.getLayoutResId());
                holder = new ResponseViewHolder(itemView, listener, context);
                break;
        }
        return holder;
    }

    private static View buildItem(ViewGroup parent, int layoutResId) {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // but leaves adding the view to RecyclerView.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutResId, parent, false);
    }
}
