/*
 * Retrofit interface for duties, which the backend calls exams. Three listings share GET /exams
 * and differ only in their query parameters, and paging uses limit and offset. Results come in one
 * of three ways: through a Callback, as an Observable, or directly for postDuty and
 * editDutyImmediate. Those two run on the calling thread and surface a failure as a thrown error
 * rather than a callback. Upload bodies are MultipartTypedOutput, while preValidateDuty sends its
 * parameters as a plain JSON body.
 */
package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutiesForImageWsResponse;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.Observable;

/**
 * Duties, called "exam" by the backend. Bodies of uploads are multipart: a "parameter" part with
 * the JSON of DutyWSParams, then one "file[]" part per new image.
 */
public interface DutyWebService {

    /**
     * For example, a limit of 20 and an offset of 40 asks for 20 duties after skipping the first
     * 40.
     */
    @GET("/exams")
    void listAllDuties(@Query("version") String version, @Query("limit") int limit, @Query("offset") int offset,
                       Callback<DutyListWSResponse> callback);

    /**
     * Differs from listAllDuties only by the filter query, which narrows the listing.
     */
    @GET("/exams")
    void listUserDuties(@Query("version") String version, @Query("filter") String filter, @Query("limit") int limit,
                        @Query("offset") int offset, Callback<DutyListWSResponse> callback);

    /**
     * Takes no limit or offset, unlike the other listings on this path.
     */
    @GET("/exams")
    void listAllFavoriteDuties(@Query("version") String version, @Query("filter") String filter,
                               Callback<DutyListWSResponse> callback);

    /**
     * A separate path that, unlike the other listings, sends no version parameter.
     */
    @GET("/exams/responded")
    void listUserRespondedDuties(@Query("limit") int limit, @Query("offset") int offset,
                                 Callback<DutyListWSResponse> callback);

    /**
     * Sends DutyWSParams as a JSON body, not multipart, so no image files go with this check.
     */
    @POST("/exams/validation")
    Observable<BaseWSResponse> preValidateDuty(@Body DutyWSParams dutyParams);

    /**
     * Runs synchronously on the calling thread and returns the parsed answer.
     */
    @POST("/exams")
    PostDutyOrResponseWSResponse postDuty(@Query("version") String version, @Body MultipartTypedOutput body);

    /**
     * Unlike reportResponse, this sends no version parameter.
     */
    @POST("/exams/{id}/report")
    void reportExam(@Path("id") int examId, @Body TypedString body, Callback<BaseWSResponse> callback);

    /**
     * The edit is a POST with a multipart body on the duty's own path; this form runs when the
     * Observable is subscribed to.
     */
    @POST("/exams/{id}")
    Observable<PostDutyOrResponseWSResponse> editDuty(@Query("version") String version, @Path("id") int dutyId,
                                                      @Body MultipartTypedOutput body);

    /**
     * Same endpoint as editDuty, answered on the calling thread.
     */
    @POST("/exams/{id}")
    PostDutyOrResponseWSResponse editDutyImmediate(@Query("version") String version, @Path("id") int dutyId,
                                                   @Body MultipartTypedOutput body);

    /**
     * body names the best response, e.g. {"responseId":12}.
     */
    @POST("/exams/{id}/close")
    void closeDuty(@Path("id") int dutyId, @Body TypedString body, Callback<BaseWSResponse> callback);

    /**
     * filter is the JSON of a SearchDutyWSParams.
     */
    @GET("/exams/search")
    void search(@Query("version") String version, @Query("limit") int limit, @Query("offset") int offset,
                @Query("filter") String filter, Callback<DutyListWSResponse> callback);

    /**
     * The empty body is only there because OkHttp refuses a PUT without one.
     */
    @PUT("/exams/{id}/favorite")
    void favorite(@Path("id") int dutyId, @Body String empty, Callback<BaseWSResponse> callback);

    /**
     * Deletes by id with a version parameter; the result comes back through the callback.
     */
    @DELETE("/exams/{id}")
    void deleteDuty(@Query("version") String version, @Path("id") int dutyId, Callback<BaseWSResponse> callback);

    /**
     * Same path as favorite, with DELETE undoing what the PUT set.
     */
    @DELETE("/exams/{id}/favorite")
    void unFavorite(@Path("id") int dutyId, Callback<BaseWSResponse> callback);

    /**
     * filter is {"imageId":N}.
     */
    @GET("/exams/by-image")
    Observable<DutiesForImageWsResponse> getDutiesByImageId(@Query("version") String version, @Query("filter") String filter);
}
