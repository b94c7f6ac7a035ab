/*
 * Gem page of the in-app screen: it hands the base fragment a GemsAdapter built on the hosting
 * activity, the gem analytics screen name and the gem how-to URL.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import com.garrino.snapschool.R;

public class GemsFragment extends BaseInAppFragment<GemsAdapter> {
    @Override
    GemsAdapter buildAdapter() {
        return new GemsAdapter(getActivity());
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenGems;
    }

    @Override
    protected String getUrlHowTo() {
        return getString(R.string.urlGemPurpose);
    }
}
