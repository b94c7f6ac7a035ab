/*
 * Envelope returned by both upload kinds, with an id and a duty item.
 */
package com.garrino.snapschool.data.model.ws.response;

public class PostDutyOrResponseWSResponse extends BaseWSResponse {

    public int id;

    public DutyItemWSResponse exam;

}
