/*
 * Hosts a ViewPager whose adapter the subclass builds, and links it to a TabLayout looked up in
 * the activity rather than in this fragment's layout. onNoInternet forwards a lost-connection
 * signal to the current page and its direct neighbours, which are the pages a ViewPager keeps
 * created with its default offscreen limit of one. Only pages that are
 * EmptyRefreshableFlowFragment instances react.
 */
package com.garrino.snapschool.ui.mainScreen.common;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.common.BaseFragment;

public abstract class BaseTabPagerFragment extends BaseFragment {

    protected ViewPager viewPager;
    protected TabLayout tabLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_tab_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(buildPagerAdapter(view.getContext()));

        // The activity's layout must contain R.id.tabLayout; without it setupWithViewPager is
        // called on null.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    public abstract PagerAdapter buildPagerAdapter(Context context);

    @Override
    protected boolean needScreenTrackingId() {
        // Unlike the refreshable pages, which return true, this container reports no tracking id
        // of its own.
        return false;
    }

    public void onNoInternet(){

        // Get the current fragment and inform it that we have no internet.
        // Then ask the previous and the next one too.
        int current = viewPager.getCurrentItem();

        // For a page the adapter already holds, instantiateItem returns that same fragment
        // instance, which is how the current page is reached here.
        Object fragment = viewPager.getAdapter().instantiateItem(viewPager, current);
        if(fragment instanceof EmptyRefreshableFlowFragment) {
            ((EmptyRefreshableFlowFragment)fragment).onNoInternet();
        }

        // For example, at position 0 there is no previous page, and with 3 pages at position 2 the
        // next check below also fails.
        if(current - 1 >= 0) {
            Object fragmentBefore = viewPager.getAdapter().instantiateItem(viewPager, current - 1);
            if (fragmentBefore instanceof EmptyRefreshableFlowFragment) {
                ((EmptyRefreshableFlowFragment) fragmentBefore).onNoInternet();
            }
        }

        if(current + 1 < viewPager.getAdapter().getCount()) {
            Object fragmentAfter = viewPager.getAdapter().instantiateItem(viewPager, current + 1);
            if (fragmentAfter instanceof EmptyRefreshableFlowFragment) {
                ((EmptyRefreshableFlowFragment) fragmentAfter).onNoInternet();
            }
        }
    }
}
