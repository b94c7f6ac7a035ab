/*
 * Stats reply; unlike its neighbours it extends BaseResponse, not BaseWSResponse.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.city.model.ws.BaseResponse;
import com.garrino.snapschool.data.model.Stats;

public class StatsWSResponse extends BaseResponse {

    public Stats stats;

}
