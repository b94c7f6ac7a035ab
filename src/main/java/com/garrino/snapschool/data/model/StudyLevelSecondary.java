/*
 * Parcelable secondary study level holding an id, a label and an integer field of study, with id
 * -1 when unset.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StudyLevelSecondary implements Parcelable {
    public static final Creator<StudyLevelSecondary> CREATOR = new Creator<StudyLevelSecondary>() {
        @Override
        public StudyLevelSecondary createFromParcel(Parcel in) {
            return new StudyLevelSecondary(in);
        }

        @Override
        public StudyLevelSecondary[] newArray(int size) {
            return new StudyLevelSecondary[size];
        }
    };
    public int id;
    public String label;
    public int fieldOfStudy;

    StudyLevelSecondary() {
        this.id = -1;
    }

    /**
     * Reads id, label and fieldOfStudy in the order writeToParcel writes them. Any change must be
     * made on both sides.
     */
    protected StudyLevelSecondary(Parcel in) {

        this.id = in.readInt();
        this.label = in.readString();
        this.fieldOfStudy = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
        dest.writeInt(this.fieldOfStudy);
    }
}
