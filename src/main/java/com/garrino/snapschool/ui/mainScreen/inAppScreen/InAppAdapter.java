/*
 * Pager adapter that gives the base tab pager the in-app screen's two tabs, each a fragment class
 * paired with a localized title.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garrino.snapschool.R;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerAdapter;
import com.garrino.snapschool.ui.mainScreen.common.TabPagerItem;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.GemsFragment;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments.TokensFragment;

import java.util.Arrays;
import java.util.List;

public class InAppAdapter extends BaseTabPagerAdapter {


    public InAppAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    protected List<TabPagerItem> getConfig() {

        // Tabs appear in list order, gems first and then tokens. Titles are read from the context
        // held by the base adapter.
        return Arrays.asList(
                new TabPagerItem(GemsFragment.class, context.getString(R.string.gems)),
                new TabPagerItem(TokensFragment.class, context.getString(R.string.tokens))
        );
    }
}
