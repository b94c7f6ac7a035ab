/*
 * Retrofit interface for a duty and its responses. Listing, reporting and voting deliver their
 * results through a Callback, and getDuty returns an Observable. postDutyResponse returns its
 * answer directly on the calling thread, so it must run off the Android main thread.
 */
package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyResponseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.Observable;

/**
 * A duty and its responses. Vote bodies hold one number: 0 none, 1 like, 2 dislike, e.g. {"vote":1}.
 */
public interface DutyResponseWebService {

    /**
     * filter is {"examId":N}.
     */
    @GET("/responses")
    void listDutyResponses(@Query("version") String version, @Query("filter") String filter,
                           Callback<DutyResponseWSResponse> callback);

    /**
     * Nothing is sent until the Observable is subscribed to; the caller chooses the threads with
     * subscribeOn and observeOn.
     */
    @GET("/exams/{id}")
    Observable<DutyWSResponse> getDuty(@Query("version") String version, @Path("id") int examId);

    /**
     * Reports one response by its id; the body's content is set by the caller.
     */
    @POST("/responses/{id}/report")
    void reportResponse(@Query("version") String version, @Path("id") int responseId, @Body TypedString body,
                        Callback<BaseWSResponse> callback);

    /**
     * The body holds one vote value; for example {"vote":0} clears an earlier vote.
     */
    @POST("/responses/{id}/vote")
    void voteResponse(@Query("version") String version, @Path("id") int responseId, @Body TypedString body,
                      Callback<BaseWSResponse> callback);

    /**
     * Multipart: a "parameter" part with the JSON of ResponseWSParams, then one "file[]" part per image.
     */
    @POST("/exams/{id}/responses")
    PostDutyOrResponseWSResponse postDutyResponse(@Path("id") int dutyId, @Body MultipartTypedOutput body);

    /**
     * Votes on the duty itself and takes the same kind of body as voteResponse, on the exams path.
     */
    @POST("/exams/{id}/vote")
    void voteDuty(@Query("version") String version, @Path("id") int examId, @Body TypedString body,
                  Callback<BaseWSResponse> callback);
}
