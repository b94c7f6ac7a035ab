/*
 * Hosts the filter panel fragment under a toolbar with an up arrow. Tapping a duty in a flow opens
 * DutyDetailActivity with that duty as an extra. Back first pops fragments from the back stack,
 * and only when none remain does it report RESULT_OK and close. It supplies no FabDelegate, only
 * the coordinator layout as the container for the fab and the panel.
 */
package com.garrino.snapschool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.FilterPanel;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.DutyFlowItemClick;
import com.garrino.snapschool.ui.widget.fab.FabDelegate;
import com.garrino.snapschool.ui.widget.fab.FabOwner;

public class FiltersActivity extends BaseActivity implements DutyFlowItemClick, FabOwner {

    public static Intent buildIntent(Context context) {
        return new Intent(context, FiltersActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty_search);
        initToolbar();

        // After recreation the fragment manager restores the panel, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            showFragment(FilterPanel.class);
        }

        setTitle(R.string.filterMenu);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Nested fragments are popped one at a time; RESULT_OK is set on every exit through back,
        // whether or not a filter changed.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }

    @Override
    public void onDutyFlowItemClicked(Duty duty) {
        // The key "EXTRA_Duty" must match the one the detail screen reads.
        startActivity(new Intent(this, DutyDetailActivity.class).putExtra("EXTRA_Duty", duty));
    }

    @Override
    boolean needScreenTrackingId() {
        return true;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenSearch;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // No op
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    protected void onNoInternetDetected() {
        // No op
    }

    @Override
    protected boolean useKeyboardUtils() {
        return false;
    }

    @Override
    public FabDelegate getFabDelegate() {
        return null;
    }

    @Override
    public ViewGroup getFabAndPanelContainer() {
        return (ViewGroup) findViewById(R.id.coordinatorLayout);
    }
}
