/*
 * A list picker whose dependent data is the StudyLevelSecondary list itself: each entry shows its
 * label, and its id, as a string, is the stored value. The dialog is titled with the
 * hintDiscipline string.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.StudyLevelSecondary;

import java.util.List;

import rx.Observable;

public class SpecialityInputWithImage extends ListDialogInputWithImage<List<StudyLevelSecondary>, StudyLevelSecondary> {


    public SpecialityInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.hintDiscipline);
    }

    @Override
    protected Observable<List<StudyLevelSecondary>> buildObservable(List<StudyLevelSecondary> dependentData) {
        // Passes the given list through as a single emission, so loadData receives it once.
        return Observable.from(dependentData).toList();
    }

    @Override
    protected String getVisibleValue(StudyLevelSecondary object) {
        return object.label;
    }

    @Override
    protected String getSaveValue(StudyLevelSecondary object) {
        return String.valueOf(object.id);
    }
}
