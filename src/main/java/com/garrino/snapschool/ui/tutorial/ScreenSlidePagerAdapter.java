/*
 * Feeds the tutorial pager its five fixed pages, mapping positions 0 to 4 each to one layout
 * through TutorialFragment. Stats can be replaced through setStats, which rebuilds the pages.
 */
package com.garrino.snapschool.ui.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.Stats;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    Stats stats;

    public ScreenSlidePagerAdapter(FragmentManager fm, Stats statistics) {
        super(fm);
        this.stats = statistics;
    }

    @Override
    public Fragment getItem(int position) {
        TutorialFragment res = null;
        // Positions outside 0..4 yield null; getCount keeps the pager within that range.
        switch (position) {
            case 0:
                res =TutorialFragment.newInstance(R.layout.fragment_tutorial01);
                break;
            case 1:
                res = TutorialFragment.newInstance(R.layout.fragment_tutorial02);
                break;
            case 2:
                res = TutorialFragment.newInstance(R.layout.fragment_tutorial03);
                break;
            case 3:
                res = TutorialFragment.newInstance(R.layout.fragment_tutorial04);
                break;
            case 4:
                res = TutorialFragment.newInstance(R.layout.fragment_tutorial_end);
                break;
        }

        return res;
    }

    @Override
    public int getCount() {
        return 5;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
        // Together with POSITION_NONE below, this makes the pager drop and recreate every page, so
        // each new fragment reads the current stats when it builds its view.
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
