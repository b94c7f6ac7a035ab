/*
 * Builds the shared account form: once the view exists, onViewCreated looks up each input widget,
 * fills the inputs from saved preferences and links country, study level and discipline so that
 * picking one value reloads the choices of the fields that depend on it. Subclasses push server
 * values in through the protected setters and may override bindView, initFormFields or
 * shouldFillPasswordField. bindView must run before initFormFields, because the latter calls
 * methods on every widget that bindView assigns.
 */
package com.garrino.snapschool.ui.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.StudyDescription;
import com.garrino.snapschool.data.model.StudyLevelPrimary;
import com.garrino.snapschool.data.model.StudyLevelSecondary;
import com.garrino.snapschool.modules.LocaleHelper;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.widget.BirthDateInputWithImage;
import com.garrino.snapschool.ui.widget.CityDialogInputWithImage;
import com.garrino.snapschool.ui.widget.CountryInputWithImage;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.garrino.snapschool.ui.widget.ListDialogInputWithImage;
import com.garrino.snapschool.ui.widget.SpecialityInputWithImage;
import com.garrino.snapschool.ui.widget.StudyInputWithImage;

import java.util.Locale;

/**
 * Base fragment for the account forms
 */
public abstract class AccountBaseFragment extends BaseFragment {

    protected View rootView;
    protected InputWithImage userName, email, password, passwordConfirmation, newPassword;
    protected StudyInputWithImage study;
    protected SpecialityInputWithImage discipline;
    protected CityDialogInputWithImage city;
    protected CountryInputWithImage country;
    protected BirthDateInputWithImage birthDate;

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        this.rootView = rootView;

        bindView(rootView);

        // Must follow bindView, since it uses the widgets that bindView just looked up.
        initFormFields();
    }

    /**
     * Compares the confirmation input with the password stored in preferences, not with the
     * password input; TextUtils.equals counts two nulls as equal and null against text as
     * different.
     */
    protected boolean isPasswordConfirmed() {
        return TextUtils.equals(PreferenceHelper.getUserPassword(), passwordConfirmation.getSaveValue());
    }

    protected void bindView(View rootView) {
        email = (InputWithImage) rootView.findViewById(R.id.email);
        userName = (InputWithImage) rootView.findViewById(R.id.nickname);
        password = (InputWithImage) rootView.findViewById(R.id.password);
        passwordConfirmation = (InputWithImage) rootView.findViewById(R.id.passwordConfirmation);
        newPassword = (InputWithImage)rootView.findViewById(R.id.newPassword);
        birthDate = (BirthDateInputWithImage) rootView.findViewById(R.id.birthday);
        country = (CountryInputWithImage) rootView.findViewById(R.id.country);
        city = (CityDialogInputWithImage) rootView.findViewById(R.id.city);
        study = (StudyInputWithImage) rootView.findViewById(R.id.level);
        discipline = (SpecialityInputWithImage) rootView.findViewById(R.id.discipline);
    }

    protected void initFormFields() {
        email.initFromPrefAndWatcher(PreferenceHelper.KEY_userMail);
        // A subclass returns false from shouldFillPasswordField to leave the password input blank
        // instead of restoring it.
        if(shouldFillPasswordField()) {
            password.initFromPrefAndWatcher(PreferenceHelper.KEY_userPassword);
        }
        birthDate.initFromPrefAndWatcher(PreferenceHelper.KEY_userBirthday);
        userName.initFromPrefAndWatcher(PreferenceHelper.KEY_userNickname);

        country.initFromPrefAndWatcher(PreferenceHelper.KEY_userCountry);
        city.initFromPrefAndWatcher(PreferenceHelper.KEY_userCity);
        study.initFromPrefAndWatcher(PreferenceHelper.KEY_userStudyLevelPrimary);
        discipline.initFromPrefAndWatcher(PreferenceHelper.KEY_userStudyLevelSecondary);

        // link cities and study levels to countries
        country.setDataSetListener(new ListDialogInputWithImage.OnDataSetListener<Locale>() {
            @Override
            public void onDataSet(Locale locale) {
                city.setDependentData(locale);
                study.setDependentData(locale);
            }
        });
        // Seeds the study level choices from the saved country, so they are ready before the user
        // picks any country.
        study.setDependentData(LocaleHelper.toLocale(PreferenceHelper.getUserCountry()));
        study.setDataSetListener(new ListDialogInputWithImage.OnDataSetListener<StudyDescription>() {
            @Override
            public void onDataSet(StudyDescription studyLevelPrimary) {
                // The discipline picked under the previous level is dropped first. If the new
                // level has sub-levels, they become the discipline choices; a null level, null
                // children or an empty list clears both the choice list and the value.
                discipline.clearDependantValue();
                if (studyLevelPrimary != null && studyLevelPrimary.children != null && !studyLevelPrimary.children.isEmpty()) {
                    discipline.setDependentData(studyLevelPrimary.children);
                } else {
                    discipline.clearChoice();
                    discipline.clearDependantValue();
                }
            }
        });
        // Passed null because the country widget has no parent field; this runs after both
        // listeners are registered.
        country.setDependentData(null);
    }

    protected void setDate(String birthdate) {
        // A null or empty date is ignored, so the birthday loaded from preferences stays shown.
        if (!TextUtils.isEmpty(birthdate)) {
            birthDate.setSavedDate(birthdate);
        }
    }

    protected void setUserNickname(String s) {
        userName.setText(s);
    }

    protected void setUserEmail(String s) {
        email.setText(s);
    }

    protected void setCity(String dependentValue, String cityName) {
        city.setData(dependentValue, cityName);
    }

    protected void setCountry(String s) {
        // Shows the country name in the device language after LocaleHelper turns the stored value
        // into a Locale; a null value leaves the field untouched.
        if (s != null) country.setText(LocaleHelper.toLocale(s).getDisplayCountry());
    }

    protected void setStudyPrimary(StudyLevelPrimary s) {
        // A null level leaves the current text as it is; the same holds for the discipline setter
        // below.
        if (s != null) study.setText(s.label);
    }

    protected void setStudySecondary(StudyLevelSecondary s) {
        if (s != null) discipline.setText(s.label);
    }

    @Override
    protected boolean needScreenTrackingId() {
        // Account forms never send a screen view, because BaseFragment checks this flag before
        // tracking.
        return false;
    }

    /**
     * @return whether the password field is filled from the preferences
     */
    protected boolean shouldFillPasswordField() {
        return true;
    }

}
