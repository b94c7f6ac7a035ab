/*
 * A duty-flow tab that fills BaseDutyFlowFragment with the user's favorite duties. It supplies the
 * data request, the empty-state image and texts, the analytics screen name, and a broadcast filter
 * for the duty-upload-completed action. Every other behaviour comes from the base class.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments;

import android.content.IntentFilter;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.BaseDutyFlowFragment;

import retrofit.Callback;

public class FavoriteDutiesFlowFragment extends BaseDutyFlowFragment {

    @Override
    public void requestData(Callback<DutyListWSResponse> onDataReady, int limit, int offset) {
        // limit and offset are not passed on; this call takes only the callback.
        DataProvider.DutyWS.listAllFavoriteDuties(onDataReady);
    }

    @Override
    protected int getEmptyImage() {
        return R.drawable.ic_empty_favorites;
    }

    @Override
    protected boolean isInfiniteLoadingEnable() {
        return true;
    }

    @Override
    protected int getRefreshEmptyText() {
        return R.string.emptyTitleFavorites;
    }

    @Override
    protected int getEmptyMessage() {
        return R.string.emptyDescriptionFavoriteList;
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenFavorite;
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // Matches only the duty-upload-completed action.
        return new IntentFilter(UploadService.UPLOAD_DUTY_COMPLETED);
    }
}
