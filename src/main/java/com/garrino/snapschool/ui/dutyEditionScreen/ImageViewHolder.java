/*
 * Holds one image row: it loads the image's URI into its ImageView, reports taps on the whole row
 * to its ImageListClickListener with the layout position, and lets an outside listener handle the
 * row's delete button. The row's root view must be a FrameLayout, because the selection tint is
 * drawn as its foreground.
 */
package com.garrino.snapschool.ui.dutyEditionScreen;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.utils.UiImage;

/**
 * View holder for an item in image recycler view
 */
public class ImageViewHolder extends BaseHolder implements View.OnClickListener {

    private final ImageListClickListener mListener;
    private final ImageView              mDutyImage;
    private final FrameLayout mOverlay;
    private final View mDeleteButton;

    public ImageViewHolder(View itemView, ImageListClickListener listener) {
        super(itemView);
        mOverlay = (FrameLayout) itemView;
        mDutyImage = (ImageView) itemView.findViewById(R.id.dutyImage);
        mDeleteButton = itemView.findViewById(R.id.dutyImageDelete);
        mListener = listener;

        itemView.setOnClickListener(this);
    }

    @Override
    public void bindData(ImageRecyclerAdapter adapter, int position)
    {
        // getPicture returns null past the last image, so this holder must only be bound to image
        // positions.
        Uri imageUri = adapter.getPicture(position).getUri();

        UiImage.glideMe(imageUri, mDutyImage);
    }

    @Override
    public void onClick(View view) {
        mListener.onImageItemClick(this, getLayoutPosition());
    }

    public void setSelected(boolean selected) {
        ColorDrawable maskColor = null;
        if (selected) {
            maskColor = new ColorDrawable(itemView.getResources().getColor(R.color.colorAccent));
            // An alpha of 160 out of 255 lets the image show through the accent color; when not
            // selected, the foreground is cleared with null.
            maskColor.setAlpha(160);
        }
        mOverlay.setForeground(maskColor);
    }

    public void setOnDeleteClickListener(View.OnClickListener listener)
    {
        mDeleteButton.setOnClickListener(listener);
    }
}
