/*
 * Base for list screens that wrap a RecyclerView in a swipe-to-refresh layout. onCreateView
 * inflates a shared layout, asks the subclass for its adapter, and by default starts a first load
 * by showing the spinner and calling refreshData; each later pull also calls refreshData. Nothing
 * here turns the spinner off, so the subclass's load must do it.
 */
package com.garrino.snapschool.ui.mainScreen.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.common.BaseFragment;

public abstract class BaseRefreshableFlowFragment<RV extends RecyclerView, A extends RecyclerView.Adapter> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RV recyclerView;
    protected A adapter;

    public BaseRefreshableFlowFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thisView = inflater.inflate(R.layout.fragment_common_refreshable_flow, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) thisView.findViewById(R.id.swipeRefreshLayout);
        // The cast to RV is unchecked at runtime, so a layout view of the wrong type only fails
        // later, where a subclass uses it as its concrete type.
        recyclerView = (RV) thisView.findViewById(R.id.recyclerView);
        adapter = buildAdapter();

        recyclerView.setAdapter(adapter);
        // The adapter is attached before the first load, so results from refreshData always have
        // an adapter to land in.
        if(needInitialData()) {
            initData();
        }

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);
        return thisView;
    }

    /**
     * Subclasses return false to skip the automatic load and spinner on view creation.
     */
    protected boolean needInitialData() {
        return true;
    }

    protected void initData() {
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A ViewPager calls this when a page becomes the shown page, so tracking runs each time
        // this page is switched to, possibly before its view exists.
        if (isVisibleToUser) {
            innerScreenTracking();
        }
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout.removeAllViews();
        super.onDestroyView();
    }

    protected abstract A buildAdapter();

    protected A getAdapter() {
        return adapter;
    }

    protected abstract void refreshData();

    @Override
    protected boolean needScreenTrackingId() {
        return true;
    }

    @Override
    public void onRefresh() {
        refreshData();
    }
}
