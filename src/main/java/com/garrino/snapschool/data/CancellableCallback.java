package com.garrino.snapschool.data;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hands the result on to the wrapped callback until cancel is called; after that the result is
 * dropped.
 */
public class CancellableCallback<T> implements Callback<T> {

    private Callback<T> wrapped;

    public CancellableCallback(Callback<T> wrapped) {
        this.wrapped = wrapped;
    }

    public void cancel() {
        wrapped = null;
    }

    @Override
    public void success(T t, Response response) {
        if (wrapped != null) {
            wrapped.success(t, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (wrapped != null) {
            wrapped.failure(error);
        }
    }
}
