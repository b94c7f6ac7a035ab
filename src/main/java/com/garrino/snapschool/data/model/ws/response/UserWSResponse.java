/*
 * Envelope with no payload of its own; only the status fields matter.
 */
package com.garrino.snapschool.data.model.ws.response;

public class UserWSResponse extends BaseWSResponse {

}
