/*
 * Adapts a list of images to a RecyclerView with one image row per entry, each bound by its holder
 * through getPicture. The adapter is the click listener for every holder it creates and opens a
 * photo view over a copy of the list at the tapped position. Subclasses add row types by
 * overriding getItemViewType; onCreateViewHolder returns null for anything but the image type and
 * leaves those types to them.
 */
package com.garrino.snapschool.ui.dutyEditionScreen;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.PhotoViewActivity;
import com.garrino.snapschool.data.model.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler view adapter class
 */

public class ImageRecyclerAdapter
        extends RecyclerView.Adapter<BaseHolder>
        implements ImageListClickListener
{

    protected final AppCompatActivity activity;
    /**
     * Held by reference, not copied, so changes made through the adapter reach the caller's list.
     */
    protected List<Image> data;
    private final int TYPE_image = 0;
    protected LayoutInflater inflater;

    public ImageRecyclerAdapter(List<Image> listImage, AppCompatActivity activity) {

        this.data = listImage;
        this.activity = activity;
    }

    @Override
    public void onImageItemClick(ImageViewHolder holder, int position)
    {
        activity.startActivity(PhotoViewActivity.buildIntent(activity, new ArrayList<>(data), position, false));
    }

    @Override
    public int getItemViewType(int position)
    {
        return (TYPE_image);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ensureInflater(parent);
        ImageViewHolder holder = null;

        if (viewType == TYPE_image)
        {
            View itemView = inflater.inflate(R.layout.item_duty_image, parent, false);
            holder = new ImageViewHolder(itemView, this);
        }
        return holder;
    }

    protected void ensureInflater(ViewGroup parent)
    {
        // Replaced on every call with an inflater from the parent's context.
        inflater = LayoutInflater.from(parent.getContext());
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        holder.bindData(this, position);
    }

    @Override
    public int getItemCount() {
        return (data != null ? data.size() : 0);
    }

    public Image getPicture(int position)
    {

        // Returns null for positions past the images, such as an add row appended by a subclass; a
        // negative position still fails in get.
        return (position < data.size()) ? data.get(position) : null;
    }

    public List<Image> getPictures()
    {
        return (data);
    }
}
