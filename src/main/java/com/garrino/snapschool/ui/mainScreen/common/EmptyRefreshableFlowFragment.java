/*
 * Adds three display states to the refreshable list: the list itself, an empty placeholder driven
 * by EmptyRecyclerView.setEmptyView, and a no-internet panel with a retry button. onViewCreated,
 * which runs after the base onCreateView has built the list, wires these and, if enabled, a scroll
 * listener for infinite loading. Paging uses two pieces of state: the listener clears canLoad
 * before calling refreshData, so a subclass must call enableCanLoad once a page arrives or no
 * further page loads. totalItemCount is reset to 0 on pull-to-refresh and on first load, so
 * subclasses reading getTotalItemcount with getPaginationValue restart from the first page.
 */
package com.garrino.snapschool.ui.mainScreen.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.widget.EmptyRecyclerView;

import java.util.Arrays;

public abstract class EmptyRefreshableFlowFragment<A extends RecyclerView.Adapter> extends BaseRefreshableFlowFragment<EmptyRecyclerView, A> {

    /**
     * Page size of 20 items, given to subclasses through getPaginationValue.
     */
    private final static int paginationValue = 20;

    protected StaggeredGridLayoutManager layoutManager;

    protected LinearLayout noInternetLayout;
    protected Button refreshNoInternet;

    protected LinearLayout emptyView;
    protected TextView emptyTitle;
    protected TextView emptyMessage;

    /**
     * Starts true so the first time the end of the list is reached triggers a load.
     */
    private boolean canLoad = true;
    private int visibleItemCount;
    /**
     * 0 means the next load starts from the first page.
     */
    private int totalItemCount = 0;
    private int pastVisiblesItems;

    public EmptyRefreshableFlowFragment() {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        noInternetLayout = (LinearLayout) view.findViewById(R.id.noInternetLayout);

        refreshNoInternet = (Button) view.findViewById(R.id.refreshNoInternet);
        refreshNoInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternetLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                refreshData();
            }
        });

        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        emptyTitle = (TextView) view.findViewById(R.id.empty_title);
        emptyMessage = (TextView) view.findViewById(R.id.empty_message);
        recyclerView.setEmptyView(emptyView);

        initContentEmptyView();

        // The recycler must already carry a StaggeredGridLayoutManager; any other layout manager
        // type makes this cast throw.
        layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

        if(isInfiniteLoadingEnable()) {
            addRecyclerInfiniteLoading();
        }

    }

    private void initContentEmptyView() {
        Context context = getContext();
        // With no context, as when detached, the empty view keeps its layout text and gets no
        // image.
        if(context != null) {
            initEmptyViewText();
            Drawable drawableTop = ContextCompat.getDrawable(context, getEmptyImage());
            emptyTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
        }
    }

    protected final void initEmptyViewText() {
        int textId = getInitialEmptyText();
        // A 0 id means no text resource, and the layout's own text is kept.
        if (textId != 0) {
            emptyTitle.setText(textId);
        }
    }

    /**
     * Unlike initEmptyViewText, a 0 id here clears the text, so a loading message left by
     * displayLoadingView does not remain.
     */
    protected final void refreshEmptyViewText() {
        int titleId = getRefreshEmptyText();
        if (titleId != 0) {
            emptyTitle.setText(titleId);
        } else {
            emptyTitle.setText("");
        }

        int message = getEmptyMessage();
        if(message != 0) {
            emptyMessage.setText(message);
        } else {
            emptyMessage.setText("");
        }
    }

    protected final void displayLoadingView() {
        // Guards calls made before onViewCreated has found these views.
        if(emptyTitle != null && emptyMessage != null) {
            emptyTitle.setText(getString(R.string.emptyLoading));
            emptyMessage.setText("");
        }
    }

    /**
     * Hides the empty view as well as the list so only the retry panel shows, and stops the
     * spinner because this load will not complete.
     */
    public void onNoInternet(){
        noInternetLayout.setVisibility(View.VISIBLE);

        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Besides reloading, this restores the list and resets the count so the pull reloads from the
     * first page; canLoad is left as it is.
     */
    @Override
    public void onRefresh() {
        noInternetLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        resetRefreshTotalCount();
        refreshData();
    }

    @Override
    protected void initData() {
        // A view built again, as after Back from another screen, loads from the first page.
        resetRefreshTotalCount();
        super.initData();
    }

    protected int getInitialEmptyText() {
        return 0;
    }

    protected abstract int getEmptyImage();

    protected abstract int getRefreshEmptyText();

    protected abstract int getEmptyMessage();

    protected abstract boolean isInfiniteLoadingEnable();

    /**
     * On each scroll the largest first-visible position across the grid's spans plus the visible
     * child count is compared with the item count. For example, with two spans showing first
     * positions {14, 15}, 6 visible children and 20 items, 6 + 15 = 21 >= 20, so the next page is
     * requested.
     */
    protected void addRecyclerInfiniteLoading() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleItemCount = layoutManager.getChildCount();
                // Overwritten on every scroll, so getTotalItemcount reports the item count from
                // the latest scroll, or 0 after a reset.
                totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemList[] = layoutManager.findFirstVisibleItemPositions(null);
                // Sorting places the largest per-span first position last, which the next line
                // reads.
                Arrays.sort(firstVisibleItemList);
                pastVisiblesItems = firstVisibleItemList[firstVisibleItemList.length - 1];
                if (canLoad) {
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Cleared before the request so scroll events during the fetch cannot
                        // start duplicate loads.
                        disableCanLoad();
                        refreshData();
                    }
                }
            }
        });

    }

    protected void resetRefreshTotalCount() {
        totalItemCount = 0;
    }

    protected void disableCanLoad() {
        canLoad = false;
    }

    protected void enableCanLoad() {
        canLoad = true;
    }

    protected int getTotalItemcount() {
        return totalItemCount;
    }

    protected int getPaginationValue() {
        return paginationValue;
    }
}
