/*
 * Token page of the in-app screen: it hands the base fragment a TokensAdapter built on the hosting
 * activity, the token analytics screen name and the token how-to URL.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import com.garrino.snapschool.R;

public class TokensFragment extends BaseInAppFragment<TokensAdapter> {
    @Override
    TokensAdapter buildAdapter() {
        return new TokensAdapter(getActivity());
    }

    @Override
    protected int getScreenNameIdAnalytics() {
        return R.string.ga_ScreenTokens;
    }

    @Override
    protected String getUrlHowTo() {
        return getString(R.string.urlTokenPurpose);
    }
}
