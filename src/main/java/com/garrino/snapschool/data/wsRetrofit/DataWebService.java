package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.response.LocalesWSResponse;
import com.garrino.snapschool.data.model.ws.response.StatsWSResponse;
import com.garrino.snapschool.data.model.ws.response.StudyWSResponse;
import com.garrino.snapschool.data.model.ws.response.SubjectWSResponse;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Reference data. No path may contain "locale": ConnectivityAwareUrlClient would then send no token.
 */
public interface DataWebService {

    @GET("/data/countries")
    Observable<LocalesWSResponse> listLocales();

    /**
     * studySlug is a country locale such as "fr_FR".
     */
    @GET("/data/study/{country}")
    Observable<StudyWSResponse> listStudy(@Path("country") String studySlug);

    /**
     * levelSlug is "3" or "3-7" (primary, or primary-secondary).
     */
    @GET("/data/subjects/{level}")
    Observable<SubjectWSResponse> listSubject(@Path("level") String levelSlug);

    @GET("/data/stats")
    Observable<StatsWSResponse> getTutorialStats();
}
