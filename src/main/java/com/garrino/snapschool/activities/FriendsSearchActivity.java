/*
 * Shows the friend search fragment under a toolbar with up navigation and no title, and passes the
 * base class's no-internet notice on to that fragment.
 */
package com.garrino.snapschool.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.SearchFriendsFragment;

public class FriendsSearchActivity extends BaseActivity {

    /**
     * Stays null if no fragment is found under the expected tag; onNoInternetDetected checks for
     * that.
     */
    private SearchFriendsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_search);
        initActionBar();

        // After recreation the restored fragment is looked up, so onNoInternetDetected still reaches it.
        if (savedInstanceState == null) {
            fragment = (SearchFriendsFragment) showFragment(SearchFriendsFragment.class);
        } else {
            // The tag is the fragment's canonical class name, so only a fragment added under that
            // tag is found.
            fragment = (SearchFriendsFragment) getSupportFragmentManager().findFragmentByTag(SearchFriendsFragment.class.getCanonicalName());
        }
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {

    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    protected void onNoInternetDetected() {
        if (fragment != null) {
            fragment.onNoInternet();
        }
    }
}
