/*
 * Common envelope for web-service replies; success needs status "success" and no error object.
 */
package com.garrino.snapschool.data.model.ws.response;

public class BaseWSResponse {
    public String status;
    public String message;
    public String localizedMessage;

    public WSResponseError error;

    public boolean isSuccess() {
        return error == null && "success".equals(status);
    }
}
