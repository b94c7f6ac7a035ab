/*
 * Specializes the in-app list adapter for gems: only products whose type equals TYPE_GEM are
 * listed, under the gem-purpose header text.
 */
package com.garrino.snapschool.ui.mainScreen.inAppScreen.pagerFragments;

import android.content.Context;

import com.garrino.snapschool.R;

public class GemsAdapter extends InAppContentAdapter {
    public GemsAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getProductType() {
        return TYPE_GEM;
    }

    @Override
    protected int getHeaderInAppDesc() {
        return R.string.gemPurpose;
    }
}
