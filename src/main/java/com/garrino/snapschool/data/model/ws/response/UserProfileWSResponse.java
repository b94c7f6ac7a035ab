/*
 * Envelope carrying a single User in its user field.
 */
package com.garrino.snapschool.data.model.ws.response;

import com.garrino.snapschool.data.model.User;

public class UserProfileWSResponse extends BaseWSResponse {

    public User user;

}
