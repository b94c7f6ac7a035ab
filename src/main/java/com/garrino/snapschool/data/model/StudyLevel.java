/*
 * Parcelable pair of a primary and a secondary study level. It is turned either into a display
 * label or into a request value.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class StudyLevel implements Parcelable {
    public static final Creator<StudyLevel> CREATOR = new Creator<StudyLevel>() {
        @Override
        public StudyLevel createFromParcel(Parcel in) {
            return new StudyLevel(in);
        }

        @Override
        public StudyLevel[] newArray(int size) {
            return new StudyLevel[size];
        }
    };
    public StudyLevelPrimary primary;
    public StudyLevelSecondary secondary;

    /**
     * Both levels start with id -1, which getStudyLevelValue treats as unset.
     */
    StudyLevel() {
        this.primary = new StudyLevelPrimary();
        this.secondary = new StudyLevelSecondary();
    }

    /**
     * Reads primary and then secondary, the order writeToParcel writes them.
     */
    protected StudyLevel(Parcel in) {
        this.primary = in.readParcelable(StudyLevelPrimary.class.getClassLoader());
        this.secondary = in.readParcelable(StudyLevelSecondary.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.primary, 0);
        dest.writeParcelable(this.secondary, 0);
    }

    /**
     * Expects primary to be non-null. The secondary label is added after a space only when it is
     * non-empty; for example, "Level 1" and "A" give "Level 1 A".
     */
    public String toLabel() {
        String result = this.primary.label;

        if (hasSecondaryLevel()) {
            result += " " + this.secondary.label;
        }

        return result;
    }

    public boolean hasSecondaryLevel() {
        return this.secondary != null && !TextUtils.isEmpty(this.secondary.label);
    }

    /**
     * With ids 3 and 7 this returns "3-7". If secondary is null or has id -1, it returns "3". With
     * no primary it returns "". A primary id of -1 with a valid secondary gives "-1".
     */
    public String getStudyLevelValue() {
        String value = "";

        if (primary == null || secondary == null || primary.id == -1 || secondary.id == -1) {
            if (primary != null) {
                value = String.valueOf(primary.id);
            }
        } else {
            value = primary.id + "-" + secondary.id;
        }

        return value;
    }
}
