package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.params.ChangePasswordWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFacebookWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFriendWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.FriendsWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.data.model.ws.response.UserProfileWSResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

/**
 * Accounts, session and friends. The session token comes back in the accessToken header of
 * login answers and is sent back by ConnectivityAwareUrlClient in an accessToken header.
 */
public interface UserWebService {

    @POST("/users")
    void createUser(@Body UserWSParams userWSParams, Callback<BaseWSResponse> callback);

    @POST("/users/facebook")
    void createUserFacebook(@Body UserWSParams userWSParams, Callback<BaseWSResponse> callback);

    @POST("/session")
    Observable<LoginWSResponse> login(@Query("version") String version, @Body UserWSParams userWSParams);

    @POST("/session/facebook")
    Observable<LoginWSResponse> loginFacebook(@Body UserFacebookWSParams userWSParams);

    /**
     * The token is passed by the caller: signing out clears the stored one before the request is
     * sent.
     */
    @DELETE("/session")
    void logout(@Header("accessToken") String accessToken, Callback<BaseWSResponse> callback);

    @GET("/users/me")
    Observable<UserProfileWSResponse> getUserProfile(@Query("version") String version);

    @PUT("/users/me")
    Observable<BaseWSResponse> updateUserProfile(@Query("version") String version, @Body UserWSParams userWSParams);

    @PUT("/users/me/password")
    Observable<LoginWSResponse> changePassword(@Body ChangePasswordWSParams changePasswordInfo);

    /**
     * filter is the JSON of a UserFilterParam, e.g. {"relationship":"any"}.
     */
    @GET("/users")
    Observable<FriendsWSResponse> getFriends(@Query("version") String version, @Query("filter") String filter,
                                             @Query("limit") int limit, @Query("offset") int offset);

    @POST("/users/me/friends")
    void addFriend(@Body UserFriendWSParams params, Callback<BaseWSResponse> callback);

    @DELETE("/users/me/friends/{id}")
    void removeFriend(@Path("id") int friendId, Callback<BaseWSResponse> callback);

    /**
     * filter is the JSON of a UserFilterParam, e.g. {"login":"text"}.
     */
    @GET("/users")
    void searchFriends(@Query("version") String version, @Query("filter") String filter,
                       @Query("limit") int limit, @Query("offset") int offset, Callback<FriendsWSResponse> callback);

    @POST("/users/password-reset")
    Observable<BaseWSResponse> retrievePassword(@Body UserWSParams userPayload);
}
