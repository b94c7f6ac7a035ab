/*
 * Shows one ViewPager page per image, each an AssetsView that crops the image to its center and
 * opens a full photo view when clicked. The Image itself is the page key: instantiateItem returns
 * it and tags the page view with it, and isViewFromObject, destroyItem and getItemPosition find
 * pages through that tag or the list. The list is the caller's own, so removing an image from it
 * and calling notifyDataSetChanged drops that image's page.
 */
package com.garrino.snapschool.ui.dutyEditionScreen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.activities.PhotoViewActivity;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.ui.assetsEdition.AssetsView;
import com.garrino.snapschool.ui.assetsEdition.AssetsViewScaleType;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {
    private List<Image> images;
    private Context context;
    /**
     * Images whose pages must be rebuilt on the next notifyDataSetChanged.
     */
    private List<Image> imagesToRefresh = new ArrayList<>();

    public ImagePagerAdapter(Context context, List<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        AssetsView assetsView = new AssetsView(context);
        Image image = images.get(position);
        container.addView(assetsView);
        assetsView.setScaleType(AssetsViewScaleType.CROP_CENTER_IMAGE);
        assetsView.setImage(image);
        assetsView.setTag(image);

        assetsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page's image is looked up at click time, since pages move when images are removed.
                openPhotoViewForImage(images.indexOf(v.getTag()));
            }
        });

        return images.get(position);
    }

    private void openPhotoViewForImage(int index) {
        if (context instanceof DutyEditionActivity) {
            ((DutyEditionActivity) context).startPhotoViewActivity(new ArrayList<>(images), index);
        } else {
            context.startActivity(PhotoViewActivity.buildIntent(context, images, index, false));
        }
    }

    /**
     * Example: after refresh(img), the pager asks for img's position, the one-time removal returns
     * true, and POSITION_NONE makes it destroy and re-create that page; on the next change img
     * reports its index again.
     */
    @Override
    public int getItemPosition(Object object) {
        Image image = (Image) object;
        int pos = images.indexOf(image);
        // An image pending refresh is recreated once, then dropped from the refresh list
        if (pos < 0 || imagesToRefresh.remove(image)) {
            pos = POSITION_NONE;
        }
        return pos;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(container.findViewWithTag(object));
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Compares by identity, so the tag must be the very Image object that instantiateItem
        // returned.
        return view.getTag() == object;
    }

    public Image getImageAtPosition(int position) {
        return images.get(position);
    }

    public void refresh(Image image) {
        imagesToRefresh.add(image);
        notifyDataSetChanged();
    }
}
