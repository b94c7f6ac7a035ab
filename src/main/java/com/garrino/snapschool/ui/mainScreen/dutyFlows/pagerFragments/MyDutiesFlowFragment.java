/*
 * A duty-flow tab that fills BaseDutyFlowFragment with the user's own duties, fetched page by
 * page. It supplies the data request, the empty-state image and texts, the analytics screen name,
 * and a broadcast filter for completed duty uploads. Paging, refresh and list display are handled
 * by the base class.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments;

import android.content.IntentFilter;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.BaseDutyFlowFragment;

import retrofit.Callback;

public class MyDutiesFlowFragment extends BaseDutyFlowFragment {

    @Override
    public void requestData(Callback<DutyListWSResponse> onDataReady, int limit, int offset) {
        // Forwards the base class's page size and offset to the web service, so each call fetches
        // one page.
        DataProvider.DutyWS.listUserDuties(limit, offset, onDataReady);
    }

    @Override
    protected int getEmptyImage() {
        return R.drawable.ic_empty_my_homework;
    }

    @Override
    protected boolean isInfiniteLoadingEnable() {
        return true;
    }

    @Override
    protected int getRefreshEmptyText() {
        // The refresh-empty text here uses a description string, while getEmptyMessage uses a
        // separate message string.
        return R.string.emptyDescriptionHomeworkList;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.emptyMessageMyHomework;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenMyHomeworks;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Listens for the same upload action as the favorites tab.
        return new IntentFilter(UploadService.UPLOAD_DUTY_COMPLETED);
    }
}
