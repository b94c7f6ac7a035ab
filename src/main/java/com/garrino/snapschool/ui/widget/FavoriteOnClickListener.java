/*
 * Handles a click on a favourite toggle for one duty. It reports success to the callback at once,
 * then sends the matching favourite or unfavourite web request. Only a failed request is reported
 * back, through the matching error method. isFav is fixed at construction and never changed here,
 * so every click on the same listener sends the same kind of request.
 */
package com.garrino.snapschool.ui.widget;

import android.view.View;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;

import java.lang.ref.WeakReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FavoriteOnClickListener implements View.OnClickListener {
    private boolean isFav;
    private int dutyId;

    public interface FavoriteCallback {
        void favoriteSuccess();
        void unFavoriteSuccess();
        void favoriteError();
        void unFavoriteError();
    }

    /**
     * Held weakly so this listener does not keep the callback alive. Each call first checks that
     * the referent still exists.
     */
    private WeakReference<FavoriteCallback> callback;

    public FavoriteOnClickListener(int dutyId, boolean isFav, FavoriteCallback callback) {
        super();
        this.dutyId = dutyId;
        this.isFav = isFav;
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void onClick(View v) {
        if (isFav) {
            if (callback.get() != null) {
                // Success is reported before the request is sent; a later failure calls
                // unFavoriteError instead.
                callback.get().unFavoriteSuccess();
            }
            DataProvider.DutyWS.unFavorite(dutyId, new Callback<BaseWSResponse>() {
                // Nothing to do here, since success was already reported before the request.
                @Override
                public void success(BaseWSResponse unused, Response response) {
                    // ignore
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback.get() != null) {
                        callback.get().unFavoriteError();
                    }
                }
            });
        } else {
            if (callback.get() != null) {
                // Same pattern as the unfavourite branch: success is shown at once, and
                // favoriteError follows only if the request fails.
                callback.get().favoriteSuccess();
            }
            DataProvider.DutyWS.favorite(dutyId, new Callback<BaseWSResponse>() {
                @Override
                public void success(BaseWSResponse baseWSResponse, Response response) {
                    // ignore
                }

                @Override
                public void failure(RetrofitError error) {
                    if (callback.get() != null) {
                        callback.get().favoriteError();
                    }
                }
            });
        }
    }
}
