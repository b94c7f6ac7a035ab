package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Author of a duty or a response, as the ws sends it. The ws leaves it out for the current user's
 * own duties and responses.
 */
public class Author implements Parcelable {
    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
    public int id;
    public String login;
    public boolean isFriend;

    public Author() {
    }

    protected Author(Parcel in) {
        this.id = in.readInt();
        this.login = in.readString();
        this.isFriend = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.login);
        dest.writeByte(this.isFriend ? (byte) 1 : (byte) 0);
    }
}
