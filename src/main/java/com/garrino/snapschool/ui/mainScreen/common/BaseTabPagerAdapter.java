/*
 * Feeds a pager from a list of TabPagerItem entries supplied by a subclass: the page count and
 * titles come from that list, and each page fragment is created from its stored class name.
 */
package com.garrino.snapschool.ui.mainScreen.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public abstract class BaseTabPagerAdapter extends FragmentStatePagerAdapter {

    protected final Context context;
    private final List<TabPagerItem> config;

    public BaseTabPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // getConfig runs inside this constructor, before subclass field initializers, so it must
        // not depend on subclass instance fields; the list is read only once.
        config = getConfig();
    }

    @Override
    public int getCount() {
        return config.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping existing
        // ones.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return config.get(position).getPageTitle();
    }

    @Override
    public Fragment getItem(int position) {
        // Creates the fragment by reflection through its no-argument constructor, with no
        // arguments bundle.
        return Fragment.instantiate(context, config.get(position).getFragmentClassName(), null);
    }

    protected abstract List<TabPagerItem> getConfig();
}
