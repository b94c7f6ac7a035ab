/*
 * Lists duties from a search web service in a swipe-to-refresh, infinitely loading list, with a
 * title search box in the toolbar and a horizontal strip of active filters above the list. Each
 * requestData call rebuilds the shared SearchDutyWSParams from the FilterManager singleton's
 * stored filters and flags, plus the typed title, and passes it to DataProvider.DutyWS.search.
 * Returning from FiltersActivity, submitting a query and a duty change each lead back to a reload.
 * The empty-state text and image switch on whether any filter is active.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.activities.FiltersActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Filter;
import com.garrino.snapschool.data.model.ws.params.SearchDutyWSParams;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.BaseDutyFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.filter.FilterActiveAdapter;
import com.garrino.snapschool.ui.widget.EmptyRecyclerView;

import java.util.ArrayList;

import retrofit.Callback;

public class AllDutiesFlowFragment extends BaseDutyFlowFragment
		implements MainActivity.DutyChangeListener, SearchView.OnQueryTextListener
{
	public static final String TAG = AllDutiesFlowFragment.class.getSimpleName();

	/**
	 * One params object lives as long as the fragment and is changed in place: the title comes
	 * from onQueryTextChange and the filter fields from requestData, so each search sends the
	 * latest of both.
	 */
	private SearchDutyWSParams currentSearchFilter = new SearchDutyWSParams();

	// Search view
	private SearchView searchView;

	// Views
	private RecyclerView filtersRecyclerView;

	// Adapters
	private FilterActiveAdapter filterActiveAdapter;

	public static AllDutiesFlowFragment newInstance()
	{
		Bundle args = new Bundle();

		AllDutiesFlowFragment fragment = new AllDutiesFlowFragment();
		fragment.setArguments(args);

		return fragment;
	}

	// **********************************************************
	// Override
	// **********************************************************

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View thisView = inflater.inflate(R.layout.fragment_main_duties, container, false);

		// Init views
		swipeRefreshLayout = (SwipeRefreshLayout) thisView.findViewById(R.id.swipeRefreshLayout);
		recyclerView = (EmptyRecyclerView) thisView.findViewById(R.id.recyclerView);

		// Init adapters
		adapter = buildAdapter();
		recyclerView.setAdapter(adapter);

		// Load data
		if (needInitialData())
		{
			// initData runs before filterActiveAdapter is created further down, so anything it
			// reaches sees that field as null; requestData and displayFilters both guard against
			// this.
			initData();
		}

		// Swipe refresh
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary);

		filtersRecyclerView = (RecyclerView) thisView.findViewById(R.id.filtersRecyclerView);
		filtersRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		filtersRecyclerView.setItemAnimator(new DefaultItemAnimator());
		filterActiveAdapter = new FilterActiveAdapter(getContext());
		filtersRecyclerView.setAdapter(filterActiveAdapter);
		displayFilters();

		return thisView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, and the search view and filter
		// item would not be installed.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected IntentFilter getIntentFilter()
	{
		return new IntentFilter(UploadService.UPLOAD_DUTY_COMPLETED);
	}

	@Override
	public void requestData(Callback<DutyListWSResponse> onDataReady, int limit, int offset)
	{
		swipeRefreshLayout.setRefreshing(true);

		// Manage Filters
		if (filterActiveAdapter != null)
		{
			// The active-filter adapter is reloaded and the strip is shown or hidden on every
			// request, so changes made in FiltersActivity appear with the next load.
			filterActiveAdapter.notifyFiltersChanged();
			displayFilters();
		}

		int idAction = R.string.ga_ActionSearch;
		FilterManager filterManager = FilterManager.getInstance();
		ArrayList<Filter> filters = filterManager.getFilters();
		if (filters != null)
		{
			currentSearchFilter.setFilters(filters);
			idAction = R.string.ga_ActionSearchWithFilter;
		}

		// Each flag becomes true or null, never false. areFiltersActive and the empty-state
		// resources rely on an unset flag being null.
		currentSearchFilter.endingSoon = filterManager.isNearlyExpired() ? true : null;
		currentSearchFilter.unanswered = filterManager.isNotAnswered() ? true : null;

		// An empty levels list is turned into null because areFiltersActive counts any non-null
		// levels as an active filter; for example, with every level cleared and no flags set, the
		// plain empty image is shown.
		if (currentSearchFilter.levels != null && currentSearchFilter.levels.isEmpty())
		{
			currentSearchFilter.levels = null;
		}

		AnalyticsTrackers.trackAction(getActivity(), getScreenNameIdAnalytics(), idAction);

		// Request data from WS
		DataProvider.DutyWS.search(limit, offset, currentSearchFilter, onDataReady);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_search_duty, menu);
		// The search view is set up each time the menu is inflated, because its listeners capture
		// this menu to toggle its items.
		initSearchView(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.filterMenu:
				Intent intent = FiltersActivity.buildIntent(getContext());
				startActivityForResult(intent, MainActivity.CODE_FILTERS_CHANGED);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Any return from FiltersActivity reloads, whatever the resultCode. The no-internet
			// panel is hidden and the list shown first so the new results are visible; the total
			// count is reset before refreshData, in the same order as on query submit.
			case MainActivity.CODE_FILTERS_CHANGED:
				noInternetLayout.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				resetRefreshTotalCount();
				refreshData();
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected int getScreenNameIdAnalytics()
	{
		return R.string.ga_ScreenAllHomework;
	}

	@Override
	protected int getRefreshEmptyText()
	{
		// With no active filter, 0 is returned, meaning no text resource; with filters, the
		// search-result description is used.
		return areFiltersActive() ? R.string.emptyDescriptionDutySearchResult : 0;
	}

	@Override
	protected int getEmptyMessage()
	{
		return areFiltersActive() ? R.string.emptyMessageSearch : 0;
	}

	@Override
	protected int getEmptyImage()
	{
		return areFiltersActive() ? R.drawable.ic_empty_result : R.drawable.ic_empty_my_homework;
	}

	@Override
	protected boolean isInfiniteLoadingEnable()
	{
		return true;
	}

	// **********************************************************
	// DutyChangeListener
	// **********************************************************

	@Override
	public void updateDutiesFlowAfterDutyChange()
	{
		// A duty change reloads the list through the same path as a swipe refresh.
		onRefresh();
	}

	// **********************************************************
	// OnQueryTextListener
	// **********************************************************

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// The title is already stored by onQueryTextChange, so submitting only triggers the
		// reload. Returning true tells the SearchView the submit was handled.
		resetRefreshTotalCount();
		refreshData();

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Typing only updates the stored title, and no request is sent until submit or another
		// refresh. An empty box becomes null so no title is searched. Returning false leaves the
		// SearchView's default handling in place.
		currentSearchFilter.title = newText.equals("") ? null : newText;

		return false;
	}

	// **********************************************************
	// Internal
	// **********************************************************

	private boolean areFiltersActive()
	{
		// endingSoon and unanswered count only when true, and levels counts when non-null. For
		// example, unanswered true with the other two null gives true.
		return currentSearchFilter.endingSoon != null && currentSearchFilter.endingSoon
				|| currentSearchFilter.unanswered != null && currentSearchFilter.unanswered
				|| currentSearchFilter.levels != null;
	}

	private void displayFilters()
	{
		if (filterActiveAdapter != null)
		{
			if (filterActiveAdapter.getItemCount() > 0)
			{
				filtersRecyclerView.setVisibility(View.VISIBLE);
			}
			else
			{
				filtersRecyclerView.setVisibility(View.GONE);
			}
		}
	}

	private void initSearchView(final Menu menu)
	{
		// Get the SearchView
		MenuItem searchItem = menu.findItem(R.id.searchMenu);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Opening the search box works only for an authenticated user, who gets the filter item
		// and loses the token and gem items. Anyone else sees the box collapsed again with
		// setIconified(true), followed by the host's not-authenticated display.
		searchView.setOnSearchClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (PreferenceHelper.userIsAuthenticated())
				{
					MenuItem filterItem = menu.findItem(R.id.filterMenu);
					filterItem.setVisible(true);

					MenuItem tokenItem = menu.findItem(R.id.menuToken);
					tokenItem.setVisible(false);
					MenuItem gemItem = menu.findItem(R.id.menuGem);
					gemItem.setVisible(false);
				}
				else
				{
					searchView.setIconified(true);
					((MainActivity) getActivity()).displayNotAuthenticated();
				}

			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				// Closing always hides the filter item, but the token and gem items return only
				// for an authenticated user, mirroring the open handler. Returning false keeps the
				// SearchView's default close behaviour.
				MenuItem filterItem = menu.findItem(R.id.filterMenu);
				filterItem.setVisible(false);

				if (PreferenceHelper.userIsAuthenticated())
				{
					MenuItem tokenItem = menu.findItem(R.id.menuToken);
					tokenItem.setVisible(true);
					MenuItem gemItem = menu.findItem(R.id.menuGem);
					gemItem.setVisible(true);
				}

				return false;
			}
		});
		searchView.setOnQueryTextListener(this);

		// The text field and search button are found by appcompat's internal view ids to turn the
		// text and hint white and replace the search icon, so these casts depend on appcompat's
		// SearchView layout.
		SearchView.SearchAutoComplete textView =
				(SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
		textView.setHintTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
		textView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
		ImageView searchButton =
				(ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
		searchButton.setImageResource(R.drawable.ic_search);
	}
}
