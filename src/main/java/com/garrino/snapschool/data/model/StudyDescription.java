/*
 * Primary level together with its secondary children. Parcelling restores only the id and label,
 * not the children.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;

import java.util.List;

public class StudyDescription extends StudyLevelPrimary {
    public List<StudyLevelSecondary> children;

    protected StudyDescription(Parcel in) {
        super(in);
    }

}
