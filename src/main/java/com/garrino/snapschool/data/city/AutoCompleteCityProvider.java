/*
 * Fetches city suggestions for typed text from the places autocomplete web service. A static
 * RestAdapter and the AutoCompleteCityService made from it are built on the first getCitiesList
 * call and reused after that. getCitiesList assembles the query map, and the adapter's interceptor
 * adds the API key to every request, so callers pass only the text and a locale.
 */
package com.garrino.snapschool.data.city;

import com.garrino.snapschool.data.city.model.ws.PredictionResponse;
import com.garrino.snapschool.data.city.webservices.AutoCompleteCityService;
import com.garrino.snapschool.modules.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

import rx.Observable;

public class AutoCompleteCityProvider {

    private static final String API_URL = "https://maps.googleapis.com/maps/api/";

    private static final String REQUEST_API_KEY = "key";
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    private static final String REQUEST_INPUT_KEY = "input";
    private static final String REQUEST_TYPES_KEY = "types";
    private static final String REQUEST_LANGUAGE_KEY = "language";
    private static final String REQUEST_COMPONENTS_KEY = "components";

    /**
     * Value for the types parameter that limits predictions to cities.
     */
    private static final String REQUEST_TYPES_VALUE = "(cities)";
    private static final String REQUEST_COUNTRY_VALUE = "country:";

    private static RestAdapter mRestAdapter;
    private static AutoCompleteCityService mService;

    private static RestAdapter getRestAdapter() {

        if (mRestAdapter == null) {
            buildRestAdapter();
        }

        return mRestAdapter;
    }

    /**
     * The base URL is whatever PreferenceHelper.getCityBaseUrl returns when given API_URL.
     */
    private static void buildRestAdapter() {
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(PreferenceHelper.getCityBaseUrl(API_URL))
                .setRequestInterceptor(new RequestInterceptor() {
                    // Runs on each request this adapter sends, so callers never put the key
                    // parameter in the map themselves.
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addQueryParam(REQUEST_API_KEY, API_KEY);
                    }
                })
                .build();
    }

    private static AutoCompleteCityService getService() {
        // Also checking mRestAdapter means the service is created through getRestAdapter when the
        // adapter has not been built yet.
        if (mService == null || mRestAdapter == null) {

            mService = getRestAdapter().create(AutoCompleteCityService.class);
        }

        return mService;
    }

    public static Observable<PredictionResponse> getCitiesList(String input, String locale) {

        Map<String, String> queryParams = new HashMap<>(4);
        queryParams.put(REQUEST_INPUT_KEY, input);
        queryParams.put(REQUEST_TYPES_KEY, REQUEST_TYPES_VALUE);
        // The full locale string is sent as the language, for example "fr_FR".
        queryParams.put(REQUEST_LANGUAGE_KEY, locale);
        // Takes the country from the fourth character of the locale onward, so "fr_FR" gives
        // "country:FR". A locale shorter than three characters throws
        // StringIndexOutOfBoundsException, and a null locale throws NullPointerException.
        queryParams.put(REQUEST_COMPONENTS_KEY, REQUEST_COUNTRY_VALUE + locale.substring(3));

        return getService().getCitiesList(queryParams);
    }
}
