/*
 * Turns a duty's type and status into one of the view type constants, then builds the holder
 * subclass for that constant.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.view.View;

public class DutyFlowItemTypeAndStatus {

    static final int NORMAL = 0;
    static final int PROMOTED = 1;
    static final int ADS = 2;
    static final int CLOSED = 3;

    /**
     * Status decides first: status 0 with type 0 gives NORMAL, status 0 with type 3 gives
     * PROMOTED, and any other status gives CLOSED whatever the type.
     */
    public static int fromDutyTypeAndStatus(int dutyType, int dutyStatus) {
        int result;

        if (dutyStatus == 0) {
            if (dutyType == 0) {
                result = NORMAL;
            } else {
                result = PROMOTED;
            }
        } else {
            result = CLOSED;
        }

        return result;
    }

    public static DutyViewHolderBase getViewHolder(int viewType, View dutyFlowItem, DutyFlowItemClick dutyFlowItemClickListener) {
        DutyViewHolderBase dutyViewHolderBase;
        switch (viewType) {
            case PROMOTED:
                dutyViewHolderBase = new DutyViewHolderPromoted(dutyFlowItemClickListener, dutyFlowItem);
                break;
            case CLOSED:
                dutyViewHolderBase = new DutyViewHolderClosed(dutyFlowItemClickListener, dutyFlowItem);
                break;
            // Covers NORMAL and any other value, ADS included.
            default:
                dutyViewHolderBase = new DutyViewHolderNormal(dutyFlowItemClickListener, dutyFlowItem);
                break;
        }

        return dutyViewHolderBase;
    }
}
