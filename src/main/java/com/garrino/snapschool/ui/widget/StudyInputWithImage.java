/*
 * Loads StudyDescription items from DataProvider.DataWS.listStudy and plugs them into the
 * ListDialogInputWithImage base through three overrides, passing R.string.hintLevel as the hint.
 * The request is keyed by the dependent Locale. Each item is shown by its label and saved as its
 * id in string form.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.StudyDescription;
import com.garrino.snapschool.data.model.ws.response.StudyWSResponse;

import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StudyInputWithImage extends ListDialogInputWithImage<Locale, StudyDescription> {

    public StudyInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.hintLevel);
    }

    @Override
    protected Observable<List<StudyDescription>> buildObservable(Locale dependentData) {
        // The locale is sent in Locale.toString form, so Locale.FRANCE sends "fr_FR", and a null
        // locale throws NullPointerException here. The map that unwraps studyLevel comes after
        // observeOn, so it runs on the main thread.
        return DataProvider.DataWS.listStudy(dependentData.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<StudyWSResponse, List<StudyDescription>>() {
                    @Override
                    public List<StudyDescription> call(StudyWSResponse studyWSResponse) {
                        return studyWSResponse.studyLevel;
                    }
                });
    }

    @Override
    protected String getVisibleValue(StudyDescription studyDescription) {
        return studyDescription.label;
    }

    @Override
    protected String getSaveValue(StudyDescription studyDescription) {
        return String.valueOf(studyDescription.id);
    }
}
