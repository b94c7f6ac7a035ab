/*
 * Binds a promoted duty like a normal one, then shows the boost badge.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.view.View;

import com.garrino.snapschool.data.model.Duty;

class DutyViewHolderPromoted extends DutyViewHolderNormal {

    DutyViewHolderPromoted(DutyFlowItemClick clickListener, View itemView) {

        super(clickListener, itemView);
    }

    @Override
    public void setDuty(Duty duty, long referenceDate) {
        super.setDuty(duty, referenceDate);

        // Never hidden again, since this holder only serves PROMOTED rows.
        boostBadge.setVisibility(View.VISIBLE);
    }
}
