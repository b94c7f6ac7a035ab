/*
 * Describes a user search filter by relationship and login, and can be passed through a Parcel.
 * The relationship is parcelled as its name string from toString and read back through
 * RelationType.fromString, so a null relationship comes back null. The name strings match the
 * SerializedName of each constant, so Gson and the Parcel use the same spelling.
 */
package com.garrino.snapschool.data.model.ws.params;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserFilterParam implements Parcelable {

    public RelationType relationship;
    public String login;

    public UserFilterParam(RelationType relationship, String login) {
        this.relationship = relationship;
        this.login = login;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null relationship is written as a null string, and on reading fromString finds no
        // match for it and returns null.
        dest.writeString(relationship == null ? null : relationship.toString());
        dest.writeString(this.login);
    }

    /**
     * Leaves both relationship and login null.
     */
    public UserFilterParam() {
    }

    protected UserFilterParam(Parcel in) {
        this.relationship = RelationType.fromString(in.readString());
        this.login = in.readString();
    }

    public static final Creator<UserFilterParam> CREATOR = new Creator<UserFilterParam>() {
        @Override
        public UserFilterParam createFromParcel(Parcel source) {
            return new UserFilterParam(source);
        }

        @Override
        public UserFilterParam[] newArray(int size) {
            return new UserFilterParam[size];
        }
    };

    /**
     * Each constant's name matches its SerializedName, so toString, fromString and Gson all agree
     * on the text.
     */
    public enum RelationType {
        @SerializedName("any")
        ANY("any"),
        @SerializedName("friend")
        FRIEND("friend"),
        @SerializedName("invitationSent")
        INVITATION_SENT("invitationSent"),
        @SerializedName("invitationReceived")
        INVITATION_RECEIVED("invitationReceived");

        private String name;

        private RelationType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matching ignores case, so "FRIEND" and "invitationsent" resolve to FRIEND and
         * INVITATION_SENT. Unknown text or null returns null rather than throwing.
         */
        public static RelationType fromString(String text) {
            for (RelationType r : RelationType.values()) {
                if (r.name.equalsIgnoreCase(text)) {
                    return r;
                }
            }
            return null;
        }
    }
}
