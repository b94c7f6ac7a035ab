package com.garrino.snapschool.data.city.model.ws;

import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    private static final String STATUS_SUCCEEDED = "success";

    @SerializedName("status")
    private String mStatus;
    @SerializedName("error_message")
    private String mErrorMessage;

    public String getStatus() {
        return mStatus;
    }

    /**
     * Status must be non-null here, so call this only on a response that carried a status field.
     */
    public boolean isSucceeded() {
        return mStatus.equals(STATUS_SUCCEEDED);
    }

}
