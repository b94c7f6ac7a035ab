/*
 * Receives the Duty of a tapped row; the adapter takes it from the hosting context.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import com.garrino.snapschool.data.model.Duty;

public interface DutyFlowItemClick {
    void onDutyFlowItemClicked(Duty clicked);
}
