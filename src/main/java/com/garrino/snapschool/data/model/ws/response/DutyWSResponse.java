/*
 * Wraps one duty item; unlike the envelopes, it has no status fields.
 */
package com.garrino.snapschool.data.model.ws.response;

public class DutyWSResponse {
    public DutyItemWSResponse exam; // duty
}
