package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.response.ImageIdWsResponse;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Marker linker: the images of a platform that a recognised marker (ean) stands for.
 */
public interface MarkerLinkerWebService {

    @GET("/platforms/{platformId}/markers/{ean}/images")
    Observable<List<ImageIdWsResponse>> getImagesByMarker(@Path("platformId") String platformId, @Path("ean") String ean);
}
