/*
 * Pairs a tab title with its page's fragment class; the adapter creates pages from the class name
 * by reflection, so the class needs a public no-argument constructor.
 */
package com.garrino.snapschool.ui.mainScreen.common;

import android.support.v4.app.Fragment;

public class TabPagerItem {

    private final String tabTitle;
    private final Class<? extends Fragment> fragmentClass;

    public TabPagerItem(Class<? extends Fragment> fragmentClass, String tabTitle) {
        this.fragmentClass = fragmentClass;
        this.tabTitle = tabTitle;
    }

    public CharSequence getPageTitle() {
        return tabTitle;
    }

    public String getFragmentClassName() {
        return fragmentClass.getName();
    }
}
