package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Subject of a study level. icon is the subject's glyph in the matters font; isSelected is the
 * filter's choice and is kept when filters are saved.
 */
public class Subject implements Parcelable {
    public static final Creator<Subject> CREATOR = new Creator<Subject>() {
        @Override
        public Subject createFromParcel(Parcel in) {
            return new Subject(in);
        }

        @Override
        public Subject[] newArray(int size) {
            return new Subject[size];
        }
    };
    public int id;
    public String label;
    public String icon;
    public boolean isSelected;

    public Subject() {
    }

    protected Subject(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
        this.icon = in.readString();
        this.isSelected = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
        dest.writeString(this.icon);
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
    }
}
