/*
 * Envelope for a list of duty items, held in the exam field.
 */
package com.garrino.snapschool.data.model.ws.response;

import java.util.List;

public class DutyListWSResponse extends BaseWSResponse {
    public List<DutyItemWSResponse> exam; // duty list
}
