package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.ui.mainScreen.common.EmptyRefreshableFlowFragment;

/**
 * Base of the user lists (friends, nickname search): one column of FriendFlowAdapter rows.
 */
public abstract class FriendsBaseFragment extends EmptyRefreshableFlowFragment<FriendFlowAdapter> {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The shared flow layout may lay duties out in several columns; users are listed in one.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        return view;
    }

    @Override
    protected FriendFlowAdapter buildAdapter() {
        return new FriendFlowAdapter();
    }
}
