/*
 * Retrofit interface that lists the in-app products for an os and sends a purchase for validation.
 * Both methods return Observables, so neither request is made until it is subscribed to.
 */
package com.garrino.snapschool.data.wsRetrofit;

import com.garrino.snapschool.data.model.ws.params.ProductValidationWSParams;
import com.garrino.snapschool.data.model.ws.response.ProductValidationWSResponse;
import com.garrino.snapschool.data.model.ws.response.ProductsWSResponse;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

/**
 * In-app products (gems and tokens) and the validation of a purchase.
 */
public interface ProductWebService {

    @GET("/products")
    Observable<ProductsWSResponse> listAllProducts(@Query("os") String os);

    @POST("/products/validation")
    Observable<ProductValidationWSResponse> validateProductBuy(@Body ProductValidationWSParams productData);
}
