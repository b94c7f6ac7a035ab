/*
 * Searches users by a query typed in an action-bar SearchView and shows the matches in the
 * inherited list. needInitialData returns false, so nothing loads until a query is submitted.
 * onQueryTextSubmit stores the query, resets the count and clears the adapter. refreshData then
 * calls searchFriend with a Retrofit callback. The query is saved under KEY_SEARCH_STATE and
 * re-run in onCreateView when saved state exists. While attached, the fragment hides the action
 * bar title and shows it again on detach.
 */
package com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.FriendsWSResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFriendsFragment extends FriendsBaseFragment implements SearchView.OnQueryTextListener {
	private static final String KEY_SEARCH_STATE = "KEY_SEARCH_STATE";

	private SearchView searchView;
	private String search;

	public SearchFriendsFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.windowBackgroundColor));
		// Without this call onCreateOptionsMenu is never invoked, and no search field would
		// appear.
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			search = savedInstanceState.getString(KEY_SEARCH_STATE);
			// The search re-runs here, possibly before the menu exists, which is why refreshData
			// checks searchView for null.
			refreshData();
		}

		return v;
	}

	@Override
	protected boolean needInitialData() {
		return false;
	}

	@Override
	protected void refreshData() {
		if (searchView != null) {
			// Drops focus from the query field before the request starts.
			searchView.clearFocus();
		}

		swipeRefreshLayout.setRefreshing(true);

		DataProvider.UserWS.searchFriend(search, getPaginationValue(), getTotalItemcount(), new Callback<FriendsWSResponse>() {
			@Override
			public void success(FriendsWSResponse friendsWSResponse, Response response) {
				// Unlike FriendsFragment, the empty text switches to the search-result text on
				// every successful response, whether or not it has matches.
				refreshEmptyViewText();

				getAdapter().setData(friendsWSResponse.user);
				enableCanLoad();
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the menu_search items in this menu.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
		// Expanded and not iconified, so the query field is open as soon as the menu shows.
		searchView.onActionViewExpanded();
		searchView.setIconifiedByDefault(false);
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// The query is stored and the count reset before refreshData, so the request goes out with
		// the new text and the reset count.
		search = s;
		resetRefreshTotalCount();
		getAdapter().clearData();
		refreshData();
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Typing alone starts no search; only a submit does.
		return false;
	}

	@Override
	protected int getInitialEmptyText() {
		return R.string.emptyDescriptionFriendSearchStart;
	}

	@Override
	protected int getRefreshEmptyText() {
		return R.string.emptyDescriptionFriendSearchResult;
	}

	@Override
	protected int getEmptyMessage() {
		return 0;
	}

	@Override
	protected int getEmptyImage() {
		return R.drawable.ic_empty_result_friend;
	}

	@Override
	protected boolean isInfiniteLoadingEnable() {
		return true;
	}

	@Override
	protected boolean needScreenTrackingId() {
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		FragmentActivity activity = getActivity();
		// The instanceof test already rules out null. The title is hidden because the search field
		// takes the action bar.
		if (activity != null && activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(false);
			}
		}
	}

	@Override
	public void onDetach() {
		// The activity is read before super.onDetach, while it is still available.
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
			}
		}

		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current query, possibly null, is stored so onCreateView can repeat the search after
		// recreation.
		outState.putString(KEY_SEARCH_STATE, search);
		super.onSaveInstanceState(outState);
	}
}
