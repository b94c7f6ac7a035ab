/*
 * Keeps the duty search filters in a private SharedPreferences file behind a single instance: the
 * per-level subject filters as a gson JSON list, plus two boolean flags. initFilterData builds an
 * observable that fetches the study levels for the user's country, then fetches the subjects of
 * each level, and combines them into one Filter per level, preferring a previously saved Filter
 * with the same level id. Nothing is fetched until something subscribes to getFilterObservable,
 * which returns null until initFilterData has run. Each emitted list is written back through
 * setFilters.
 */
package com.garrino.snapschool.ui.mainScreen.dutyFlows;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrino.snapschool.SnapschoolApplication;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Filter;
import com.garrino.snapschool.data.model.StudyDescription;
import com.garrino.snapschool.data.model.StudyLevelPrimary;
import com.garrino.snapschool.data.model.ws.response.StudyWSResponse;
import com.garrino.snapschool.data.model.ws.response.SubjectWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;

public class FilterManager
{
	private static final String SHARED_PREFERENCES_FILE = "SNAPSCHOOL_FILTERS";
	private static final String KEY_LEVELS = "KEY_LEVELS";
	private static final String KEY_NOT_ANSWERED = "KEY_NOT_ANSWERED";
	private static final String KEY_NEARLY_EXPIRED = "KEY_NEARLY_EXPIRED";

	/**
	 * The instance is created as soon as the class loads, and the constructor reads
	 * SnapschoolApplication.getInstance(), so the class must not be touched before the application
	 * instance exists.
	 */
	private static FilterManager ourInstance = new FilterManager();

	private SharedPreferences sharedPreferences;
	private Gson gson;
	private Observable<ArrayList<Filter>> filterObservable;

	public static FilterManager getInstance()
	{
		return ourInstance;
	}

	private FilterManager()
	{
		initSharedPreferences();
	}

	private void initSharedPreferences()
	{
		SnapschoolApplication application = SnapschoolApplication.getInstance();
		sharedPreferences = application.getSharedPreferences(SHARED_PREFERENCES_FILE,
															 Context.MODE_PRIVATE);
		gson = new Gson();
	}

	public void initFilterData()
	{
		String local = PreferenceHelper.getUserCountry();
		filterObservable = DataProvider.DataWS.listStudy(local)
				.flatMap(new Func1<StudyWSResponse, Observable<ArrayList<Filter>>>()
				{
					@Override
					public Observable<ArrayList<Filter>> call(final StudyWSResponse studyWSResponse)
					{
						ArrayList<Observable<Filter>> dataRetrievers = new ArrayList<>();

						for (final StudyDescription studyLevel : studyWSResponse.studyLevel)
						{
							// mapToFilter captures this level, so each subjects response is paired
							// with the level it was requested for.
							Func1<SubjectWSResponse, Filter> mapToFilter = mapToFilter(studyLevel);
							Observable<Filter> observable =
									DataProvider.DataWS.listSubject(String.valueOf(studyLevel.id))
											.map(mapToFilter);
							dataRetrievers.add(observable);
						}

						// zip emits once, after every subjects request has emitted, with results
						// in the same order as studyLevel; over no request it would emit nothing.
						if (dataRetrievers.isEmpty())
						{
							return Observable.just(new ArrayList<Filter>());
						}
						return Observable.zip(dataRetrievers, new FuncN<ArrayList<Filter>>()
						{
							@Override
							public ArrayList<Filter> call(Object... args)
							{
								ArrayList<Filter> filters = new ArrayList<>();
								// Saved filters are read once per emission, and a saved entry wins
								// over a fresh one so the user's stored choices for a level
								// survive a reload. For example, saved [level 2] with fetched [1,
								// 2] gives [fresh 1, saved 2]; a saved level 5 that the server no
								// longer returns is dropped, since only fetched levels are walked.
								ArrayList<Filter> savedFilters = getFilters();
								Filter toAdd;
								for (Object filter : args)
								{
									toAdd = null;
									for (Filter f : savedFilters)
									{
										if (f.studyLevel.id == ((Filter) filter).studyLevel.id)
										{
											toAdd = f;
											break;
										}
									}
									if (toAdd == null)
									{
										toAdd = (Filter) filter;
									}
									filters.add(toAdd);
								}
								return filters;
							}
						});
					}
				})
				.observeOn(Schedulers.newThread())
				.subscribeOn(AndroidSchedulers.mainThread())
				.cache()
				.doOnNext(new Action1<ArrayList<Filter>>()
				{
					@Override
					public void call(ArrayList<Filter> filters)
					{
						// doOnNext sits after cache, so this write runs for every subscriber,
						// while the web requests run only once.
						setFilters(filters);
					}
				});
	}

	private Func1<SubjectWSResponse, Filter> mapToFilter(final StudyLevelPrimary studyLevel)
	{
		return new Func1<SubjectWSResponse, Filter>()
		{
			@Override
			public Filter call(SubjectWSResponse subjectWSResponse)
			{
				Filter filter = new Filter();
				filter.studyLevel = studyLevel;
				filter.subjects.addAll(subjectWSResponse.subject);

				return filter;
			}
		};
	}

	public Observable<ArrayList<Filter>> getFilterObservable()
	{
		return filterObservable;
	}

	public ArrayList<Filter> getFilters()
	{
		Type listType = new TypeToken<ArrayList<Filter>>(){}.getType();
		// When gson yields null, an empty list is returned, so callers never receive null.
		ArrayList<Filter> filters = gson.fromJson(sharedPreferences.getString(KEY_LEVELS, ""), listType);
		return filters == null ? new ArrayList<Filter>() : filters;
	}

	public void setFilters(ArrayList<Filter> filters)
	{
		String filterString = gson.toJson(filters);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LEVELS, filterString);
		// commit writes synchronously; its boolean result is not checked.
		editor.commit();
	}

	public boolean isNearlyExpired()
	{
		// Both flags default to false when they have never been set.
		return sharedPreferences.getBoolean(KEY_NEARLY_EXPIRED, false);
	}

	public void setNearlyExpired(boolean isNearlyExpired)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_NEARLY_EXPIRED, isNearlyExpired);
		editor.commit();
	}

	public boolean isNotAnswered()
	{
		return sharedPreferences.getBoolean(KEY_NOT_ANSWERED, false);
	}

	public void setNotAnswered(boolean isNotAnswered)
	{
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_NOT_ANSWERED, isNotAnswered);
		editor.commit();
	}
}
