/*
 * Input field that opens a CityDialog and holds the chosen city name. It clears itself when the
 * country it depends on changes.
 */
package com.garrino.snapschool.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.garrino.snapschool.R;
import com.garrino.snapschool.modules.LocaleHelper;

import java.util.Locale;

public class CityDialogInputWithImage extends DialogInputWithImage {

    private Locale locale;

    public CityDialogInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Dialog buildDialog() {
        CityDialog result = new CityDialog(getContext(), R.style.AppDialogAlertTheme);
        result.setOnCitySelectedListener(new CityDialog.CitySelectedListener() {
            @Override
            public void onCitySelected(String city) {
                setText(city);
                // After filling in the city, the field closes its open dialog.
                dialog.dismiss();
            }
        });
        return result;
    }

    public void setDependentData(Locale dependentData) {
        // Acts only on a non-null locale whose country differs from the current one. FR followed
        // by FR changes nothing; FR followed by DE shows the field and clears its text.
        if (dependentData != null && (locale == null || !TextUtils.equals(locale.getCountry(), dependentData.getCountry()))) {
            locale = dependentData;
            setVisibility(View.VISIBLE);
            setText(null);
        }
    }

    public void setData(String country, String city) {
        // The city is set only after any country switch, because that switch clears the text. If
        // toLocale gives null, the locale stays as it was but the city is still set.
        if (locale == null || !TextUtils.equals(locale.getCountry(), country)) {
            setDependentData(LocaleHelper.toLocale(country));
        }

        setText(city);
    }

}
