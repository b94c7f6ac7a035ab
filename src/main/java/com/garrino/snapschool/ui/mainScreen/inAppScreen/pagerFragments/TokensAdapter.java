/*
 * Specializes the in-app list adapter for tokens: only products whose type equals TYPE_TOKEN are
 * listed, under the token-purpose header text.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.content.Context;

import com.garrino.snapschool.R;

public class TokensAdapter extends InAppContentAdapter {
    public TokensAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getProductType() {
        return TYPE_TOKEN;
    }

    @Override
    protected int getHeaderInAppDesc() {
        return R.string.tokenPurpose;
    }
}
