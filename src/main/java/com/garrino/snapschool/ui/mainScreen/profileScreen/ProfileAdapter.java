/*
 * Configures the profile screen's tabs for the shared tab pager base class: account, friends and
 * notifications, in that order. Each tab pairs a fragment class with a localized title.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerAdapter;
import com.garrino.snapschool.ui.mainScreen.common.TabPagerItem;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.AccountFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.FriendsFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.NotificationFragment;

import java.util.Arrays;
import java.util.List;

public class ProfileAdapter extends BaseTabPagerAdapter {
    public ProfileAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    protected List<TabPagerItem> getConfig() {
        // This order fixes the tab positions at 0, 1 and 2. ProfileFragment.closeFab treats
        // position 1 as the friends tab, so any reordering here must be matched there.
        return Arrays.asList(
            new TabPagerItem(AccountFragment.class, context.getString(R.string.account)),
            new TabPagerItem(FriendsFragment.class, context.getString(R.string.friends)),
            new TabPagerItem(NotificationFragment.class, context.getString(R.string.notification))
        );
    }
}
