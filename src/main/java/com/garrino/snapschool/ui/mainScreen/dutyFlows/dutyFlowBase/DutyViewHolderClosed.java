/*
 * Binds a closed duty like a normal one, then shows the ended badge.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.view.View;

import com.garrino.snapschool.data.model.Duty;

public class DutyViewHolderClosed extends DutyViewHolderNormal {

    public DutyViewHolderClosed(DutyFlowItemClick dutyFlowItemClickListener, View itemView) {
        super(dutyFlowItemClickListener, itemView);
    }

    @Override
    public void setDuty(Duty duty, long referenceDate) {
        super.setDuty(duty, referenceDate);
        // Only set visible: this holder is reused only for CLOSED rows, so it never needs hiding.
        endedBadge.setVisibility(View.VISIBLE);
    }
}
