/*
 * Shows a list of images, passed in the launch intent, in a full-screen pager that opens at a
 * given page. An edit flag is handed on to the pager adapter. Leaving by back or Up always returns
 * the photo list with RESULT_OK. The activity also holds a next spot number: it is seeded from the
 * list, and the photo fragments read and update it through the NextSpotNumberManager interface.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.ui.media.photo.PhotoFragment;
import com.garrino.snapschool.ui.media.photo.PhotoViewPagerAdapter;
import com.garrino.snapschool.utils.DutyImageUtilsKt;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity implements PhotoFragment.NextSpotNumberManager {

    private static final String EXTRA_PAGE_POSITION = "EXTRA_PAGE_POSITION";
    private static final String EXTRA_CAN_EDIT = "EXTRA_CAN_EDIT";

    public static final String EXTRA_PHOTO_LIST = "EXTRA_PHOTO_LIST";

    /**
     * The same list object goes to the adapter and is later put into the result in end.
     */
    ArrayList<Image> photoList;

    ViewPager photoPager;
    private PhotoViewPagerAdapter adapter;
    private int startPosition;
    private boolean canEditImageAssets;
    /**
     * Starts at 1 and is replaced in bindView with a value computed from the photo list.
     */
    private int nextSpotNumber = 1;

    @Override
    protected boolean needMoney() {
        return false;
    }

    /**
     * The list is copied into an ArrayList because the parcelable-list extra needs one; position
     * is the zero-based page to open.
     */
    public static Intent buildIntent(Context context, List<Image> photoList, int position, boolean canEditImageAssets) {
        final Intent intent = new Intent(context, PhotoViewActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_PHOTO_LIST, new ArrayList<>(photoList));
        intent.putExtra(EXTRA_PAGE_POSITION, position);
        intent.putExtra(EXTRA_CAN_EDIT, canEditImageAssets);
        return intent;
    }

    public static Intent buildIntent(Context context, List<Image> photoList) {
        // Opens the first page with editing off.
        return buildIntent(context, photoList, 0, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_view);

        Intent startIntent = getIntent();
        if(startIntent != null){
            photoList = startIntent.getParcelableArrayListExtra(EXTRA_PHOTO_LIST);
            startPosition = startIntent.getIntExtra(EXTRA_PAGE_POSITION, 0);
            canEditImageAssets = startIntent.getBooleanExtra(EXTRA_CAN_EDIT, false);
        }

        // A missing or empty list finishes at once, with no pager and no result set.
        if(photoList != null && !photoList.isEmpty()) { bindView(); }
        else { finish(); }
    }

    private void bindView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(null);
        // Computed before the adapter is built, so fragments asking through getNextSpotNumber see
        // the list-based value.
        nextSpotNumber = DutyImageUtilsKt.getNextSpotNumber(photoList);
        photoPager = (ViewPager) findViewById(R.id.photoPager);
        adapter = new PhotoViewPagerAdapter(getSupportFragmentManager(), this, photoList, canEditImageAssets);
        photoPager.setAdapter(adapter);
        // Must come after setAdapter, since the pager has no pages to move to before then.
        photoPager.setCurrentItem(startPosition);
    }

    @Override
    boolean needScreenTrackingId() {
        return true;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenPhoto;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up is treated like back, so both paths return the list result.
        if (item.getItemId() == android.R.id.home) {
            end();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        end();
    }

    private void end() {
        Intent result = new Intent();
        // Both back and Up end here, so the caller gets RESULT_OK even when nothing was changed.
        result.putExtra(EXTRA_PHOTO_LIST, photoList);

        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public int getNextSpotNumber() {
        return nextSpotNumber;
    }

    /**
     * Called by photo fragments to store the next spot number for the other pages in this pager.
     */
    @Override
    public void setNextSpotNumber(int nextSpotNumber) {
        this.nextSpotNumber = nextSpotNumber;
    }
}
