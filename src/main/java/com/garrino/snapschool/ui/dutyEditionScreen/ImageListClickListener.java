package com.garrino.snapschool.ui.dutyEditionScreen;

/**
 * Callback for click on image item in recycler view
 */

public interface ImageListClickListener {
    /**
     * Position is the holder's layout position at the time of the click.
     */
    void onImageItemClick(ImageViewHolder holder, int position);
}
