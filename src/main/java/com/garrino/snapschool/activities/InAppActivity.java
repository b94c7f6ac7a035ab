/*
 * Shows InAppFragment in the fragment container under a toolbar with up navigation. It reuses the
 * instance the fragment manager already holds under the class-name tag and otherwise instantiates
 * a new one by class name.
 */
package com.garrino.snapschool.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;

public class InAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);
        initActionBar();

        FragmentManager fm = getSupportFragmentManager();
        String tagName = InAppFragment.class.getCanonicalName();
        Fragment fragment = fm.findFragmentByTag(tagName);
        // After recreation the restored fragment is found by its tag, so no second instance is
        // created.
        if (fragment == null) {
            fragment = Fragment.instantiate(this, tagName);
        }

        // replace runs on every creation, so the container holds a single fragment under that tag
        // even when the restored one is put back.
        fm.beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tagName)
                .commit();
    }

    private void initActionBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // no op
    }
}
