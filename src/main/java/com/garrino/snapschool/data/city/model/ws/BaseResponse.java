package com.garrino.snapschool.data.city.model.ws;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    private static final String STATUS_SUCCEEDED = "success";
    /**
     * What the places autocomplete service answers on success.
     */
    private static final String STATUS_OK = "OK";

    @SerializedName("status")
    private String mStatus;
    @SerializedName("error_message")
    private String mErrorMessage;

    public String getStatus() {
        return mStatus;
    }

    /**
     * A response without a status field has not succeeded.
     */
    public boolean isSucceeded() {
        return STATUS_SUCCEEDED.equals(mStatus) || STATUS_OK.equals(mStatus);
    }

}
