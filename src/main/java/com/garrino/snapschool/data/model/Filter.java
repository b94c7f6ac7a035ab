/*
 * Parcelable search filter that pairs one primary study level with a list of subjects, each with
 * its own isSelected flag. Callers can toggle, count and test the selections. toParams turns the
 * current state into web service parameters. The Parcel constructor reads studyLevel and then
 * subjects, the order writeToParcel writes them.
 */
package com.garrino.snapschool.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrino.snapschool.data.model.ws.params.FilterLevelWSParams;

import java.util.ArrayList;

public class Filter implements Parcelable {

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
    public StudyLevelPrimary studyLevel;
    public ArrayList<Subject> subjects = new ArrayList<>();

    public Filter() {
    }

    public Filter(Parcel in) {
        studyLevel = in.readParcelable(StudyLevelPrimary.class.getClassLoader());
        subjects = in.createTypedArrayList(Subject.CREATOR);
    }

    /**
     * An empty subject list counts as all selected, because the loop never finds an unselected
     * item.
     */
    public boolean isAllSubjectsSelected() {
        boolean result = true;

        for (Subject subject : subjects) {
            if (!subject.isSelected) {
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(studyLevel, flags);
        dest.writeTypedList(subjects);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Requires studyLevel to be set. The params take its id plus the ids of the selected subjects
     * in list order; for example, subject 4 selected and subject 9 not selected give [4].
     */
    public FilterLevelWSParams toParams() {
        FilterLevelWSParams result = new FilterLevelWSParams();

        result.id = studyLevel.id;

        for (Subject subjectItem : subjects) {
            if (subjectItem.isSelected) {
                result.subject.add(subjectItem.id);
            }
        }

        return result;
    }

    public void toggleAll(boolean checked) {
        for (Subject subject : subjects) {
            subject.isSelected = checked;
        }
    }

    /**
     * Counts the flags one by one, so an empty list gives 0.
     */
    public int getNbSelected() {
        int nbSelected = 0;

        for (Subject subject : subjects) {
            if (subject.isSelected) {
                nbSelected++;
            }
        }

        return nbSelected;
    }
}
