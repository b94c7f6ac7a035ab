/*
 * Dialog that picks a city as the user types. Every change of the search text goes to fetchCity,
 * which cancels the previous request. Short queries clear the list; longer ones ask the city
 * provider for matches in the user's stored country. Results arrive on the main thread and replace
 * the adapter's contents. Tapping a row passes that city's name to the registered listener.
 */
package com.garrino.snapschool.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.city.AutoCompleteCityProvider;
import com.garrino.snapschool.data.city.model.City;
import com.garrino.snapschool.data.city.model.ws.PredictionResponse;
import com.garrino.snapschool.modules.PreferenceHelper;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CityDialog extends AppCompatDialog {

    private Subscription subscription;

    private SearchView searchView;
    private ListView listView;
    private View emptyView;

    private ArrayAdapter<City> arrayAutoComplete;
    private CitySelectedListener citySelectedListener;

    /**
     * Receives the name given by City.getCity, not the City object.
     */
    public interface CitySelectedListener {
        void onCitySelected(String city);
    }

    private AdapterView.OnItemClickListener innerItemSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With no listener set, taps on rows are ignored.
            if (citySelectedListener != null) {
                citySelectedListener.onCitySelected(arrayAutoComplete.getItem(position).getCity());
            }
        }
    };

    public CityDialog(Context context) {
        super(context);
    }

    public CityDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CityDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built here, and the dialog runs onCreate on its first show, so searchView and
        // the other view fields stay null until then.
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_city_search);

        emptyView = findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fetchCity(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fetchCity(newText);
                return true;
            }
        });

        listView = (ListView) findViewById(R.id.list);
        arrayAutoComplete = new ArrayAdapter<City>(getContext(), android.R.layout.simple_dropdown_item_1line);
        listView.setAdapter(arrayAutoComplete);
        listView.setOnItemClickListener(innerItemSelectedListener);
    }

    @Override
    public void show() {
        // super.show comes first because on the first call it creates the views. The reset that
        // follows clears the query without submitting it and empties old suggestions.
        super.show();

        searchView.requestFocus();
        searchView.setQuery(null, false);
        arrayAutoComplete.clear();
    }

    private void fetchCity(String query) {
        // A request still pending is for an older query: its answer must not reach the list.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // Null, empty and one-character queries all clear the list: "P" clears, while "Pa"
        // searches. The empty view is hidden after clearing, so it does not appear for a query too
        // short to search.
        if (TextUtils.isEmpty(query) || query.length() <= 1) {
            arrayAutoComplete.clear();
            emptyView.setVisibility(View.GONE);
        } else {
            // The stored country code is passed along with the query.
            String countryCode = PreferenceHelper.getUserCountry();
            // From the first real search on, the list shows the empty view whenever the adapter
            // holds no city.
            listView.setEmptyView(emptyView);
            // Only the latest subscription is kept, and that is the one cancelled on detach or by
            // the next query.
            subscription = AutoCompleteCityProvider.getCitiesList(query, countryCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<PredictionResponse, List<City>>() {
                        @Override
                        public List<City> call(PredictionResponse predictionResponse) {
                            // Runs on the main thread, since it follows observeOn, and unwraps the
                            // prediction list.
                            return predictionResponse.getPredictionList();
                        }
                    })
                    .subscribe(new Observer<List<City>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure shows the error message in a short toast, and the list
                            // keeps its previous entries.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(List<City> cities) {
                            // Notifications are paused while the list is refilled.
                            // notifyDataSetChanged then refreshes the view once and turns
                            // automatic notification back on.
                            arrayAutoComplete.setNotifyOnChange(false);
                            arrayAutoComplete.clear();
                            for (City city : cities) {
                                arrayAutoComplete.add(city);
                            }
                            arrayAutoComplete.notifyDataSetChanged();
                        }
                    });
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels any pending search so its result never reaches the adapter of a dialog that is
        // gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        super.onDetachedFromWindow();
    }

    public void setOnCitySelectedListener(CitySelectedListener citySelectedListener) {
        this.citySelectedListener = citySelectedListener;
    }
}
