/*
 * Shows the activity (duty flows) screen either as a sign-in prompt or as a tabbed pager,
 * depending on whether PreferenceHelper reports an authenticated user. onCreateView inflates one
 * layout that holds both panels and wires the sign-in and sign-up buttons to the host
 * MainActivity. It then sets visibility once. Later the host calls back through the authentication
 * and duty-change listener interfaces, and both callbacks end in refreshPager. The authentication
 * callback also re-runs manageVisibility, so the visible panel and the tab count stay in step.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class ActivityFlowFragment extends BaseTabPagerFragment
		implements AuthenticationChangeListener, MainActivity.DutyChangeListener
{
	public static final String TAG = ActivityFlowFragment.class.getSimpleName();

	private Button signInBtn;
	private Button signUpBtn;

	private LinearLayout notConnectedLayout;
	private LinearLayout connectedLayout;

	public static ActivityFlowFragment newInstance()
	{
		Bundle args = new Bundle();

		ActivityFlowFragment fragment = new ActivityFlowFragment();
		fragment.setArguments(args);

		return fragment;
	}

	// **********************************************************
	// LifeCycle
	// **********************************************************

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_not_connected_or_tabs, container, false);

		notConnectedLayout = (LinearLayout) v.findViewById(R.id.notConnectedLayout);
		connectedLayout = (LinearLayout) v.findViewById(R.id.tabs);

		signInBtn = (Button) v.findViewById(R.id.signInBtn);
		signUpBtn = (Button) v.findViewById(R.id.signUpBtn);

		// Not connected message, given as html
		Spanned htmlAsSpanned;
		String htmlString = getString(R.string.activity_not_connected_message);
		// Html.fromHtml(String) is deprecated from API 24 (N), so newer devices pass
		// FROM_HTML_MODE_LEGACY, which keeps the old parsing, and older devices use the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			htmlAsSpanned = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
		}
		else
		{
			htmlAsSpanned = Html.fromHtml(htmlString);
		}

		((TextView) v.findViewById(R.id.profileNotConnectedText)).setText(htmlAsSpanned);

		setListeners();

		// Visibility is set here and again on every authentication change, so a rebuilt view
		// matches the current sign-in state.
		manageVisibility();

		return v;
	}

	private void setListeners()
	{
		signInBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signIn();
			}
		});
		signUpBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				signUp();
			}
		});
	}

	private void signUp()
	{
		// getActivity is null once the fragment is detached, and in that case the click does
		// nothing; the cast assumes the host is MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.signUp();
		}
	}

	private void signIn()
	{
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.connect(false);
		}
	}

	/**
	 * Exactly one of the two panels is visible at a time: the tabs when authenticated, the sign-in
	 * prompt otherwise.
	 */
	private void manageVisibility()
	{
		if (PreferenceHelper.userIsAuthenticated())
		{
			notConnectedLayout.setVisibility(View.GONE);
			connectedLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			notConnectedLayout.setVisibility(View.VISIBLE);
			connectedLayout.setVisibility(View.GONE);
		}
	}

	// **********************************************************
	// Tab management
	// **********************************************************

	@Override
	public PagerAdapter buildPagerAdapter(Context context)
	{
		// The child fragment manager is used because the pager's pages are fragments nested inside
		// this one.
		return new ActivityFlowPagerAdapter(getChildFragmentManager(), context);
	}

	// **********************************************************
	// AuthenticationChangeListener
	// **********************************************************

	@Override
	public void updateUIAfterAuthenticationChange(boolean connectionSucceeded)
	{
		// The connectionSucceeded flag is not read; the UI is rebuilt from the stored
		// authentication state either way, with the panels switched first and the pager recounted
		// after.
		manageVisibility();
		refreshPager();
	}

	// **********************************************************
	// DutyChangeListener
	// **********************************************************

	@Override
	public void updateDutiesFlowAfterDutyChange()
	{
		refreshPager();
	}

	// **********************************************************
	// Internal
	// **********************************************************

	private void refreshPager()
	{
		// notifyDataSetChanged makes the pager re-read getCount, which ActivityFlowPagerAdapter
		// ties to authentication (one page when signed out). setupWithViewPager then rebuilds the
		// tabs from the adapter, so the tab strip matches the new page count. viewPager and
		// tabLayout come from the base class and must already be set, because getAdapter() is
		// dereferenced without a check.
		viewPager.getAdapter().notifyDataSetChanged();
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	protected int getScreenNameIdAnalytics()
	{
		return R.string.ga_ScreenAllFlows;
	}
}
