/*
 * Shows the signed-in user's friends in the inherited list and offers a floating action button
 * whose sub-panel either shares an invitation text or opens the friend search screen. refreshData
 * loads a page through DataProvider.UserWS.getFriends as an Rx stream that runs on the io
 * scheduler and delivers to the main thread. The subscription is kept in dataRequest so that
 * destroying the view or an authentication change can cancel it. fabDelegate is created in
 * onCreateView, and the save and restore hooks forward to it.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.AuthenticationChangeListener;
import com.garrino.snapschool.activities.FriendsSearchActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.FriendsWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.widget.fab.FabDelegate;
import com.garrino.snapschool.ui.widget.fab.FabOwner;
import com.garrino.snapschool.ui.widget.fab.FabSubPanelItemDescription;

import java.util.ArrayList;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendsFragment extends FriendsBaseFragment implements FabOwner, AuthenticationChangeListener {
	private FabDelegate fabDelegate;
	private ViewGroup rootView;
	private Subscription dataRequest;

	public FriendsFragment() {

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView keeps the inherited layout because getFabAndPanelContainer hands it to the FAB
		// delegate as the container for the button and its panel.
		rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

		fabDelegate = new FabDelegate(this);
		// The delegate gets this fragment as its FabOwner, plus a list of two sub-panel entries,
		// one for sharing and one for searching.
		fabDelegate.withConfig(R.drawable.ic_person_add_white, buildFabSubPanelAddFriend(getActivity()));

		return rootView;
	}

	/**
	 * Each entry pairs an icon and a legend string resource with the click action for that entry.
	 */
	private ArrayList<FabSubPanelItemDescription> buildFabSubPanelAddFriend(final FragmentActivity activity) {
		ArrayList<FabSubPanelItemDescription> result = new ArrayList<>();

		result.add(new FabSubPanelItemDescription(R.drawable.ic_send_white, R.string.fabFindFriendByMessageLegend,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						// The text comes from createInvitationText at click time, so it uses the
						// nickname stored at that moment.
						sendIntent.putExtra(Intent.EXTRA_TEXT, createInvitationText());
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, "Send invitation..."));

						// The chooser has already been started, and the action is tracked only
						// while the fragment still has a context.
						if (getContext() != null) {
							AnalyticsTrackers.trackAction(getContext(), getScreenNameIdAnalytics(), R.string.ga_ActionAddFrienShare);
						}
					}
				})
		);

		result.add(new FabSubPanelItemDescription(R.drawable.ic_face, R.string.fabFindFriendByNicknameLegend,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsTrackers.trackAction(getContext(), getScreenNameIdAnalytics(), R.string.ga_ActionAddFrienSearch);
						AnalyticsTrackers.trackView(getContext(), R.string.ga_ScreenSearchFriend);

						// The user want to search for a friend by it's nickname
						startActivity(new Intent(getContext(), FriendsSearchActivity.class));
					}
				})
		);

		return result;
	}

	private CharSequence createInvitationText() {
		// The invitation string resource is formatted with the stored nickname as its argument.
		return getString(R.string.shareInvitationSnapschool, PreferenceHelper.getUserNickname());
	}

	@Override
	protected void refreshData() {
		// The spinner and loading view are shown before the request, and each result callback
		// below turns the spinner off again.
		swipeRefreshLayout.setRefreshing(true);
		displayLoadingView();

		// Paging values come from the base class. The request is observed on the main thread
		// because the callbacks touch the toast, the adapter and the refresh layout.
		dataRequest = DataProvider.UserWS.getFriends(getPaginationValue(), getTotalItemcount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .cache()
                .subscribe(new Observer<FriendsWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only the exception message is shown, and the list keeps
                        // whatever it held before.
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onNext(FriendsWSResponse friendsWSResponse) {
                        // An empty user list switches the empty view to the friend-list refresh
                        // text before the adapter receives the empty data.
                        if (friendsWSResponse.user.isEmpty()) {
                            refreshEmptyViewText();
                        }

                        // The response's user list goes to the adapter, and loading is re-enabled
                        // through enableCanLoad.
                        getAdapter().setData(friendsWSResponse.user);
                        enableCanLoad();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
	}

	@Override
	public void onDestroyView() {
		// A pending request would fill the views of the destroyed layout; the next view loads again.
		if (dataRequest != null) {
			dataRequest.unsubscribe();
		}
		super.onDestroyView();
	}

	@Override
	protected void resetRefreshTotalCount() {
		super.resetRefreshTotalCount();
		// Resetting the total count also empties the adapter, so the next load starts from an
		// empty list.
		getAdapter().clearData();
	}

	@Override
	protected int getRefreshEmptyText() {
		return R.string.emptyDescriptionFriendList;
	}

	@Override
	protected int getEmptyMessage() {
		// Returns 0 in place of a string resource id for the empty message.
		return 0;
	}

	@Override
	protected int getEmptyImage() {
		return R.drawable.ic_empty_friend;
	}

	@Override
	protected boolean isInfiniteLoadingEnable() {
		return true;
	}

	@Override
	protected int getScreenNameIdAnalytics() {
		return R.string.ga_ScreenFriends;
	}

	@Override
	public FabDelegate getFabDelegate() {
		return fabDelegate;
	}

	@Override
	public ViewGroup getFabAndPanelContainer() {
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		fabDelegate.onSaveInstance(outState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		fabDelegate.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void updateUIAfterAuthenticationChange(boolean isAuthenticated) {
		// A running request for the previous state is cancelled first. Only a change to
		// authenticated triggers onRefresh, so signing out just stops the load.
		if (dataRequest != null) {
			dataRequest.unsubscribe();
		}

		if (isAuthenticated) {
			onRefresh();
		}
	}
}
