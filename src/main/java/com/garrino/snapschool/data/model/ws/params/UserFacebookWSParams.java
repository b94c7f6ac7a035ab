/*
 * Wraps a Facebook access token as the only field of a request body.
 */
package com.garrino.snapschool.data.model.ws.params;

public class UserFacebookWSParams {

    public String fbToken;

    public UserFacebookWSParams(String fbToken) {
        this.fbToken = fbToken;
    }
}
