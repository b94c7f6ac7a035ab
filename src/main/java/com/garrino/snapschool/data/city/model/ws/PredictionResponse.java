/*
 * Autocomplete reply made of the inherited status plus the predictions list. Gson leaves the list
 * null when the JSON has no predictions key.
 */
package com.garrino.snapschool.data.city.model.ws;

import com.garrino.snapschool.data.city.model.City;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PredictionResponse extends BaseResponse {

    @SerializedName("predictions")
    private List<City> mPredictionList;

    public List<City> getPredictionList() {
        return mPredictionList;
    }
}
