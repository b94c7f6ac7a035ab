/*
 * Supplies the normal color resources to the base class; the closed and promoted holders extend it
 * and inherit these colors.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.view.View;

import com.garrino.snapschool.R;

public class DutyViewHolderNormal extends DutyViewHolderBase {

    public DutyViewHolderNormal(DutyFlowItemClick dutyFlowItemClickListener, View itemView) {
        super(dutyFlowItemClickListener, itemView);
    }

    @Override
    protected int getTitleColorResId() {
        return R.color.dutyFlowItemTitleColorNormal;
    }

    @Override
    protected int getMatterColorResId() {
        return R.color.dutyFlowItemMatterColorNormal;
    }

    @Override
    public int getSubColorResId() {
        return R.color.dutyFlowItemSubColorNormal;
    }
}
