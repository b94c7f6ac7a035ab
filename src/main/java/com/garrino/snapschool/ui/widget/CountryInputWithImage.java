/*
 * Country picker built on ListDialogInputWithImage. It loads the supported locales from the web
 * service, shows each one as a country name and saves it as a locale string.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Locales;
import com.garrino.snapschool.data.model.ws.response.LocalesWSResponse;
import com.garrino.snapschool.modules.LocaleHelper;

import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CountryInputWithImage extends ListDialogInputWithImage<String, Locale> {

    public CountryInputWithImage(Context context, AttributeSet attrs) {
        super(context, attrs, R.string.hintCountry);
    }

    @Override
    protected Observable<List<Locale>> buildObservable(String dependentData) {
        return DataProvider.DataWS.listLocales()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<LocalesWSResponse, Observable<Locales>>() {
                    @Override
                    public Observable<Locales> call(LocalesWSResponse localesWSResponse) {
                        return Observable.from(localesWSResponse.locales);
                    }
                })
                .map(new Func1<Locales, Locale>() {
                    @Override
                    public Locale call(Locales locales) {
                        return LocaleHelper.toLocale(locales.id);
                    }
                })
                .toList();
    }

    @Override
    protected boolean canDependentDataBeNull() {
        // Tells the base class that a null dependent value is acceptable for this field.
        return true;
    }

    @Override
    protected String getVisibleValue(Locale locale) {
        // The country name comes out in the device's default language.
        return locale.getDisplayCountry();
    }

    @Override
    protected String getSaveValue(Locale locale) {
        // Uses the Locale.toString form: language fr with country FR saves as "fr_FR".
        return locale.toString();
    }
}
