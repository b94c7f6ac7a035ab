/*
 * Profile tab of the main screen, which switches between a sign-in prompt and a three-tab pager
 * depending on whether the user is authenticated. onCreateView finds both panels, fills the prompt
 * with HTML-formatted text and wires the sign-in and sign-up buttons to the hosting MainActivity.
 * It then picks the visible panel. Authentication changes arrive through
 * updateUIAfterAuthenticationChange, which picks the panel again and forwards the change to each
 * child tab that implements the listener. Activity results are likewise relayed to all child
 * fragments.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.AuthenticationChangeListener;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.FriendsFragment;

import java.util.List;

public class ProfileFragment extends BaseTabPagerFragment implements AuthenticationChangeListener {

    public static final String TAG = ProfileFragment.class.getSimpleName();

    private LinearLayout notConnectedLayout;
    private LinearLayout connectedLayout;

    private Button signInBtn;
    private Button signUpBtn;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static ProfileFragment newInstance() {
        Bundle args = new Bundle();

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both panels, and manageVisibility below shows exactly one of them.
        View v = inflater.inflate(R.layout.fragment_not_connected_or_tabs, container, false);

        notConnectedLayout = (LinearLayout) v.findViewById(R.id.notConnectedLayout);
        connectedLayout = (LinearLayout) v.findViewById(R.id.tabs);

        signInBtn = (Button) v.findViewById(R.id.signInBtn);
        signUpBtn = (Button) v.findViewById(R.id.signUpBtn);


        String html = getString(R.string.profile_not_connected_message);
        Spanned content;
        // The fromHtml overload that takes flags exists from Android N on; older versions use the
        // single-argument form, and legacy mode keeps the same rendering on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            content = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            content = Html.fromHtml(html);
        }
        ((TextView) v.findViewById(R.id.profileNotConnectedText)).setText(content);

        setListeners();

        // Must run after both layouts are found, since it dereferences them.
        manageVisibility();

        return v;
    }

    private void setListeners() {
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
    }

    private void manageVisibility() {
        // Reads the stored authentication flag on every call, so calling this again after sign-in
        // or sign-out swaps which panel is visible.
        if(PreferenceHelper.userIsAuthenticated()) {
            notConnectedLayout.setVisibility(View.GONE);
            connectedLayout.setVisibility(View.VISIBLE);
        }

        else {
            notConnectedLayout.setVisibility(View.VISIBLE);
            connectedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public PagerAdapter buildPagerAdapter(Context context) {
        return new ProfileAdapter(getChildFragmentManager(), context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every child fragment gets every result, so each child must check the request code
        // itself; the null check covers a manager that has no fragment list.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    private void signUp() {
        MainActivity activity = (MainActivity) getActivity();
        // getActivity returns null once the fragment is detached, and the click is then ignored;
        // the cast requires the host to be a MainActivity.
        if (activity != null) {
            activity.signUp();
        }
    }

    private void signIn() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.connect(false);
        }
    }

    @Override
    public void updateUIAfterAuthenticationChange(boolean isAuthenticated) {
        manageVisibility();

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof AuthenticationChangeListener) {
                    ((AuthenticationChangeListener) fragment).updateUIAfterAuthenticationChange(isAuthenticated);
                }
            }
        }
    }

    /**
     * Returns the result of the friends tab's fab delegate onBackPressed when the pager shows
     * position 1, and false on any other tab.
     */
    public boolean closeFab() {
        boolean onBackPressed = false;

        if (viewPager.getCurrentItem() == 1) {
            // Takes the second entry of the child fragment list and casts it to FriendsFragment,
            // relying on that list holding the friends tab at index 1.
            FriendsFragment fragment = (FriendsFragment) getChildFragmentManager().getFragments().get(1);
            onBackPressed = fragment.getFabDelegate().onBackPressed();
        }

        return onBackPressed;
    }
}
