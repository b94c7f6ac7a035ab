/*
 * Shows a fixed layout with no views bound and no arguments read; it only inflates the layout
 * without attaching it, leaving that to the fragment manager.
 */
package com.garrino.snapschool.ui.mainScreen.about;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrino.snapschool.R;

public class GarriNoFragment extends Fragment {

    public GarriNoFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_garrino, container, false);
    }
}
