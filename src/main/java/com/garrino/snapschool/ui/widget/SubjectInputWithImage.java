/*
 * Loads Subject items for a Duty through DataProvider.DataWS.listSubject and plugs them into the
 * ListDialogInputWithImage base, with R.string.hintSubject as the hint. Each subject is shown by
 * its label and saved as its id in string form.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Subject;
import com.garrino.snapschool.data.model.ws.response.SubjectWSResponse;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SubjectInputWithImage extends ListDialogInputWithImage<Duty, Subject> {

    public SubjectInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.hintSubject);
    }

    @Override
    protected Observable<List<Subject>> buildObservable(Duty dependentData) {
        // The request key comes from dependentData.studyLevel.getStudyLevelValue(), so both the
        // Duty and its studyLevel must be non-null. The unwrapping of the subject list runs on the
        // main thread because it comes after observeOn.
        return DataProvider.DataWS.listSubject(dependentData.studyLevel.getStudyLevelValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<SubjectWSResponse, List<Subject>>() {
                    @Override
                    public List<Subject> call(SubjectWSResponse subjectWSResponse) {
                        return subjectWSResponse.subject;
                    }
                });
    }

    @Override
    protected String getVisibleValue(Subject subject) {
        return subject.label;
    }

    @Override
    protected String getSaveValue(Subject subject) {
        return String.valueOf(subject.id);
    }
}
