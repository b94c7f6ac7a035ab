/*
 * Shows the company page as a GarriNoFragment under a toolbar with an Up arrow, titled from
 * garrinoTitle. It answers false to the base class's needScreenTrackingId and needMoney checks,
 * and does nothing when the user's information is updated.
 */
package com.garrino.snapschool.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.mainScreen.about.GarriNoFragment;

/**
 * The company page opened from the About tab; Up closes it.
 */
public class GarriNoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garrino);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // showFragment runs only on a fresh start, because after a restore the saved state already
        // brings back the fragment this activity showed.
        if (savedInstanceState == null) {
            showFragment(GarriNoFragment.class);
        }

        setTitle(R.string.garrinoTitle);
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    /**
     * Left empty, so nothing on this page is refreshed when the user's information changes.
     */
    @Override
    protected void handleUserInformationUpdatedSuccess() {
    }

    @Override
    protected boolean needMoney() {
        return false;
    }
}
