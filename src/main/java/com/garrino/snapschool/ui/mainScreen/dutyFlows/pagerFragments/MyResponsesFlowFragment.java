/*
 * A duty-flow tab that fills BaseDutyFlowFragment with the duties the user has responded to,
 * fetched page by page. It supplies the data request, the empty-state texts and image, the
 * analytics screen name, and its broadcast filter. Loading and display are handled by the base
 * class.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments;

import android.content.IntentFilter;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.BaseDutyFlowFragment;

import retrofit.Callback;

public class MyResponsesFlowFragment extends BaseDutyFlowFragment {

    @Override
    public void requestData(Callback<DutyListWSResponse> onDataReady, int limit, int offset) {
        // Forwards the base class's page size and offset, so each call fetches one page of
        // responded duties.
        DataProvider.DutyWS.listUserRespondedDuties(limit, offset, onDataReady);
    }

    @Override
    protected int getRefreshEmptyText() {
        return R.string.emptyDescriptionResponseList;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.emptyMessageAnswers;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenMyResponses;
    }

    @Override
    protected int getEmptyImage() {
        return R.drawable.ic_empty_answers;
    }

    @Override
    protected boolean isInfiniteLoadingEnable() {
        // Turns on the base class's infinite loading, which depends on the limit and offset
        // forwarded above.
        return true;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Unlike the two duty tabs, this tab listens for the response upload action.
        return new IntentFilter(UploadService.UPLOAD_RESPONSE_COMPLETED);
    }
}
