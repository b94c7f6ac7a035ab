package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.params.GcmWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;

import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;

/**
 * Registration of the device's push token for the signed-in user.
 */
public interface NotificationWebService {

    @POST("/push-tokens")
    Observable<BaseWSResponse> registerPush(@Body GcmWSParams gcmId);
}
