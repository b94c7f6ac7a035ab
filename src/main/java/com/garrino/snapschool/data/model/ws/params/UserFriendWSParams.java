/*
 * Wraps a single user id as a request body.
 */
package com.garrino.snapschool.data.model.ws.params;

public class UserFriendWSParams {

    public int userId;

    public UserFriendWSParams(int userId) {
        this.userId = userId;
    }
}
