/*
 * Base fragment for duty lists: subclasses send the actual request and choose which local
 * broadcasts trigger a reload. refreshData passes the shared callback plus the base class's
 * pagination values to requestData and shows the loading view. A successful response is merged
 * into DutyFlowAdapter and loading is enabled again. An error shows a Snackbar when a view exists.
 * A matching broadcast calls onRefresh, and resetting the totals also clears the adapter.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.ui.mainScreen.common.EmptyRefreshableFlowFragment;
import com.garrino.snapschool.ui.utils.UiText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseDutyFlowFragment extends EmptyRefreshableFlowFragment<DutyFlowAdapter> {

    /**
     * Shared by every page request; results are merged into the adapter, not swapped in.
     */
    private Callback<DutyListWSResponse> onDataReady = new Callback<DutyListWSResponse>() {

        @Override
        public void success(DutyListWSResponse dutiesWSResponse, Response response) {

            // Stopped before the success check so the indicator ends on both outcomes.
            swipeRefreshLayout.setRefreshing(false);

            if (dutiesWSResponse.isSuccess()) {

                // An empty page still reaches updateData below, which then only restamps the
                // adapter's reference date.
                if (dutiesWSResponse.exam.size() == 0) {
                    //if empty, refresh the empty view text
                    refreshEmptyViewText();
                }

                getAdapter().updateData(DutyItemWSResponse.convertListToDutyList(dutiesWSResponse.exam));

                // Reached only on a successful response.
                enableCanLoad();

            } else {
                // getView is null once the view is destroyed, and a Snackbar needs a view to
                // attach to.
                View parentView = getView();
                if(parentView != null) {
                    Snackbar.make(parentView, UiText.getErrorMessage(dutiesWSResponse), Snackbar.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Only HTTP errors show a message, using the error body cast to BaseWSResponse; other
            // kinds only stop the refresh indicator.
            if (error.getKind() == RetrofitError.Kind.HTTP) {
                View parentView = getView();
                if(parentView != null) {
                    Snackbar.make(parentView, UiText.getErrorMessage((BaseWSResponse) error.getBody()), Snackbar.LENGTH_LONG).show();
                }
            }
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private BroadcastReceiver dutyUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           // Any broadcast matching the subclass filter reloads the list from the first page.
           onRefresh();
        }
    };

    /**
     * Implementations must send the request and report its outcome to the given callback.
     */
    public abstract void requestData(Callback<DutyListWSResponse> onDataReady, int paginationValue, int totalItemCount);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = getIntentFilter();
        // A null filter means the subclass wants no reload broadcasts, so no receiver is
        // registered.
        if(intentFilter != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(dutyUploadReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(dutyUploadReceiver);
        super.onDestroy();
    }

    protected abstract IntentFilter getIntentFilter();

    @Override
    protected void refreshData() {
        // The request starts first; its result arrives later through onDataReady.
        requestData(onDataReady, getPaginationValue(), getTotalItemcount());
        displayLoadingView();

    }

    @Override
    protected DutyFlowAdapter buildAdapter() {
        return new DutyFlowAdapter();
    }

    @Override
    protected boolean needScreenTrackingId() {
        return true;
    }

    @Override
    protected void resetRefreshTotalCount() {
        super.resetRefreshTotalCount();

        // Needed because updateData only appends duties with new ids; without clearing, old rows
        // would survive a reset.
        getAdapter().clearData();
    }
}
