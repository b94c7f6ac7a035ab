/*
 * Parcelable primary study level holding an id and a label, where id -1 marks an unset level.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StudyLevelPrimary implements Parcelable {
    public static final Creator<StudyLevelPrimary> CREATOR = new Creator<StudyLevelPrimary>() {
        @Override
        public StudyLevelPrimary createFromParcel(Parcel in) {
            return new StudyLevelPrimary(in);
        }

        @Override
        public StudyLevelPrimary[] newArray(int size) {
            return new StudyLevelPrimary[size];
        }
    };
    public int id;
    public String label;

    /**
     * Reads id and then label, matching the order in writeToParcel.
     */
    protected StudyLevelPrimary(Parcel in) {
        this.id = in.readInt();
        this.label = in.readString();
    }

    /**
     * Package-private default used by StudyLevel; the label stays null.
     */
    StudyLevelPrimary() {
        id = -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.label);
    }

}
