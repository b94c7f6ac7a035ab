/*
 * Supplies one PhotoFragment per image in the list, passing the image, its list position and the
 * shared edit flag as fragment arguments.
 */
package com.garrino.snapschool.ui.media.photo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.garrino.snapschool.data.model.Image;

import java.util.ArrayList;

public class PhotoViewPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private ArrayList<Image> images;
    private boolean canEditImageAssets;

    public PhotoViewPagerAdapter(FragmentManager fm, Context context, ArrayList<Image> images, boolean canEditImageAssets) {
        super(fm);
        this.context = context;
        this.images = images;
        this.canEditImageAssets = canEditImageAssets;
    }

    @Override
    public Fragment getItem(int i) {
        Bundle bundle = PhotoFragment.buildBundle(images.get(i), i, canEditImageAssets);
        // The position becomes the fragment's index, which enables its spots menu. Building the
        // fragment by class name with arguments lets the framework recreate it with the same
        // values.
        return Fragment.instantiate(context, PhotoFragment.class.getCanonicalName(), bundle);
    }

    @Override
    public int getCount() {
        return images.size();
    }
}
