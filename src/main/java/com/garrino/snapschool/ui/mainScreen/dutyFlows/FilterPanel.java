/*
 * Shows the filter options as a fragment: a header with two checkable options and an expandable
 * list of filter groups backed by FilterAdapter. Every change a user makes is written straight
 * back to the FilterManager singleton, which also holds the initial state. When FilterManager
 * already has filters they are shown at once; otherwise loading is started and the fragment
 * subscribes to its observable, hiding the progress view on the first result or on an error. Group
 * clicks are handled by hand so that expanding one group collapses the group expanded before it.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Filter;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.filter.FilterAdapter;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.app.AppObservable;

public class FilterPanel extends Fragment {
    private ExpandableListView expandableListView;
    private FilterAdapter filterAdapter;
    private View headerView;
    private CheckedTextView nearlyExpired;
    private CheckedTextView notAnswered;
    private View progress;
    private Subscription filterSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it is attached later as a list header in
        // initHeaderView, not to the fragment container.
        headerView = inflater.inflate(R.layout.include_view_filter_header, null);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_filter_panel, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        progress = rootView.findViewById(R.id.progressBar);

        // Order matters: the header is added before initList sets the adapter, and initData uses
        // the filterAdapter that initList creates.
        initHeaderView();
        initList();
        initData();
        listIndicator();
    }

    //place the group indicator near the right edge of the screen
    public void listIndicator() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Right edge of the indicator, with start derived from it; e.g. widthPixels 1080, padding
        // 40 and indicator width 60 give bounds 980 to 1040.
        int indicatorWidth = metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.filterGroupIndicatorPadding);
        int indicatorStarts = indicatorWidth - getResources().getDimensionPixelSize(R.dimen.filterGroupIndicatorWidth);

        // setIndicatorBoundsRelative exists from API 18 (JELLY_BEAN_MR2) and follows layout
        // direction; older devices get absolute bounds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            expandableListView.setIndicatorBounds(indicatorStarts, indicatorWidth);
        } else {
            expandableListView.setIndicatorBoundsRelative(indicatorStarts, indicatorWidth);
        }
    }

    private void initHeaderView() {
        // isSelectable is false, so the header row is not clickable as a list item; its two
        // options handle their own clicks.
        expandableListView.addHeaderView(headerView, null, false);

        notAnswered = (CheckedTextView) headerView.findViewById(R.id.notAnswered);
        // Initial state comes from FilterManager, so a recreated panel shows the selection already
        // made.
        notAnswered.setChecked(FilterManager.getInstance().isNotAnswered());
        notAnswered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle first, then store the resulting state, so FilterManager receives the new
                // value rather than the old one.
                notAnswered.toggle();
                FilterManager.getInstance().setNotAnswered(notAnswered.isChecked());
            }
        });

        nearlyExpired = (CheckedTextView) headerView.findViewById(R.id.nearlyExpired);
        nearlyExpired.setChecked(FilterManager.getInstance().isNearlyExpired());
        nearlyExpired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nearlyExpired.toggle();
                FilterManager.getInstance().setNearlyExpired(nearlyExpired.isChecked());
            }
        });
    }

    private void initList() {
        filterAdapter = new FilterAdapter(getContext());
        expandableListView.setAdapter(filterAdapter);

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child view's tag is expected to hold the adapter's ItemViewHolder; the cast
                // fails on an untagged view.
                FilterAdapter.ItemViewHolder viewHolder = (FilterAdapter.ItemViewHolder) v.getTag();
                viewHolder.toggle(groupPosition, childPosition);

                //update
                FilterManager.getInstance().setFilters(filterAdapter.getFiltersGroups());
                filterAdapter.notifyDataSetChanged();
                return true;
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // -1 means no group is expanded through this listener; e.g. group 2 open, click 4: 2
            // collapses, 4 expands, value 4; click 4 again: it collapses, value -1.
            public int lastExpandedPosition = -1;

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                    lastExpandedPosition = -1;
                } else {
                    if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                        expandableListView.collapseGroup(lastExpandedPosition);
                    }

                    lastExpandedPosition = groupPosition;
                    parent.expandGroup(groupPosition, true);
                }

                // Returning true stops the default expand/collapse, which would otherwise undo the
                // change made above.
                return true;
            }
        });
    }

    private void initData() {
        ArrayList<Filter> filters = FilterManager.getInstance().getFilters();
        // An empty list is treated as not loaded yet.
        if (filters.isEmpty()) {
            // load filters
            FilterManager.getInstance().initFilterData();
            Observable<ArrayList<Filter>> filterObservable = FilterManager.getInstance().getFilterObservable();
            // The observable is bound to this fragment so its callbacks follow the fragment
            // lifecycle; the subscription is kept to cancel it in onDestroy.
            filterSubscription = AppObservable.bindSupportFragment(this,
                    filterObservable).subscribe(new Observer<ArrayList<Filter>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // The progress view is hidden on both the error and the data path, so
                            // the spinner never stays up after the first outcome.
                            progress.setVisibility(View.GONE);
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(ArrayList<Filter> filters) {
                            // Each emission replaces the adapter's groups.
                            filterAdapter.setFiltersGroups(filters);
                            progress.setVisibility(View.GONE);
                        }
                    });
        } else {
            filterAdapter.setFiltersGroups(filters);
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when cached filters were shown directly, as no subscription was made then.
        if (filterSubscription != null) {
            filterSubscription.unsubscribe();
        }
    }
}
