/*
 * Supplies the pager pages of the activity screen (my duties, my responses, favorites), each as a
 * fragment class with a localized title. While no user is authenticated, only the first page is
 * offered.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.garrino.snapschool.R;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerAdapter;
import com.garrino.snapschool.ui.mainScreen.common.TabPagerItem;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments.FavoriteDutiesFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments.MyDutiesFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments.MyResponsesFlowFragment;

import java.util.Arrays;
import java.util.List;

class ActivityFlowPagerAdapter extends BaseTabPagerAdapter
{
	ActivityFlowPagerAdapter(FragmentManager fm, Context context)
	{
		super(fm, context);
	}

	@Override
	protected List<TabPagerItem> getConfig()
	{
		return Arrays.asList(new TabPagerItem(MyDutiesFlowFragment.class,
											  context.getString(R.string.MyDutiesFlow)),
							 new TabPagerItem(MyResponsesFlowFragment.class,
											  context.getString(R.string.MyResponsesflow)),
							 new TabPagerItem(FavoriteDutiesFlowFragment.class,
											  context.getString(R.string.Favoriteflow))
		);
	}

	@Override
	public int getCount()
	{
		// When signed out the count is 1, so only MyDutiesFlowFragment is reachable. The count is
		// read again whenever the owning fragment calls notifyDataSetChanged after a sign-in
		// change.
		return PreferenceHelper.userIsAuthenticated() ? super.getCount() : 1;
	}
}
