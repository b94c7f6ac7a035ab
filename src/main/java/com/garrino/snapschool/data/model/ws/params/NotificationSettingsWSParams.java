/*
 * Holds four notification switches, which Gson writes under hyphenated JSON keys. The constructor
 * is private, so instances come from the nested Builder. Each setter stores one flag and returns
 * the builder so that calls can be chained. build copies the flags as they are at that moment into
 * a new object.
 */
package com.garrino.snapschool.data.model.ws.params;

import com.google.gson.annotations.SerializedName;

public class NotificationSettingsWSParams {

    @SerializedName("friend-request")
    public boolean friendRequest;

    @SerializedName("exam-response")
    public boolean examResponse;

    @SerializedName("exam-response-owner")
    public boolean examResponseOwner;

    @SerializedName("exam-response-favorite")
    public boolean examResponseFavorite;

    private NotificationSettingsWSParams(boolean friendRequest, boolean examResponse, boolean examResponseOwner, boolean examResponseFavorite) {
        this.friendRequest = friendRequest;
        this.examResponse = examResponse;
        this.examResponseOwner = examResponseOwner;
        this.examResponseFavorite = examResponseFavorite;
    }

    public static class Builder {
        /**
         * Any flag that is not set before build stays false, which is Java's default for boolean
         * fields.
         */
        boolean friendRequest;
        boolean examResponse;
        boolean examResponseOwner;
        boolean examResponseFavorite;

        public Builder setFriendRequest(boolean friendRequest) {
            this.friendRequest = friendRequest;
            return this;
        }

        public Builder setExamResponse(boolean examResponse) {
            this.examResponse = examResponse;
            return this;
        }

        public Builder setExamResponseOwner(boolean examResponseOwner) {
            this.examResponseOwner = examResponseOwner;
            return this;
        }

        public Builder setExamResponseFavorite(boolean examResponseFavorite) {
            this.examResponseFavorite = examResponseFavorite;
            return this;
        }

        /**
         * Each call creates a new object, so the same builder can produce further settings after
         * more setter calls without changing the ones already built.
         */
        public NotificationSettingsWSParams build() {
            return new NotificationSettingsWSParams(friendRequest, examResponse, examResponseOwner, examResponseFavorite);
        }
    }
}
