/*
 * Retrofit description of the autocomplete GET call. Every query parameter arrives through the
 * map, and the reply is parsed into a PredictionResponse.
 */
package com.garrino.snapschool.data.city.webservices;

import com.garrino.snapschool.data.city.model.ws.PredictionResponse;

import java.util.Map;

import retrofit.http.GET;
import retrofit.http.QueryMap;

import rx.Observable;

public interface AutoCompleteCityService {

    @GET("/place/autocomplete/json")
    Observable<PredictionResponse> getCitiesList(@QueryMap Map<String, String> params);
}
