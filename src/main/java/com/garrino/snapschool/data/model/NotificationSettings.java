/*
 * Holds one boolean per notification kind. SerializedName maps the hyphenated JSON keys, which are
 * not valid Java names, onto these fields.
 */
package com.garrino.snapschool.data.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {
    @SerializedName("friend-request")
    public boolean friendRequest;
    @SerializedName("exam-response")
    public boolean examResponse;
    @SerializedName("exam-response-owner")
    public boolean examResponseOwner;
    @SerializedName("exam-response-favorite")
    public boolean examResponseFavorite;
}
