/*
 * Login result: an access token and its expiration as an int.
 */
package com.garrino.snapschool.data.model;

public class Login {
    public int accessTokenExpirationDate;
    public String accessToken;
}
