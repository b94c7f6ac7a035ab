/*
 * Runs the first-run tutorial as a ViewPager whose pages show statistics fetched once from the
 * server. onCreate builds the adapter while stats is still null and wires the single button to
 * step forward, or to finish on the last page. A page listener keeps the button's label in step
 * with that rule. The stats request runs on an io thread and delivers on the main thread, where
 * the answer is stored and handed to the adapter. onDestroy unsubscribes, so an answer that comes
 * late never reaches a destroyed activity.
 */
package com.garrino.snapschool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Stats;
import com.garrino.snapschool.data.model.ws.response.StatsWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.tutorial.ScreenSlidePagerAdapter;
import com.garrino.snapschool.ui.tutorial.TutorialCrossfadePageTransformer;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * First-run tutorial: five pages showing the statistics fetched from the server. The button on the
 * last page marks the tutorial done and opens MainActivity, which goes on to sign-in.
 */
public class TutorialActivity extends BaseActivity {

    private Stats stats;
    private ViewPager pager;
    private ScreenSlidePagerAdapter adapter;
    private Subscription statsSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // stats is always null here; the pages get the figures later through adapter.setStats in
        // onNext.
        adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), stats);
        pager = (ViewPager) findViewById(R.id.tutorialPager);
        pager.setAdapter(adapter);
        pager.setPageTransformer(false, new TutorialCrossfadePageTransformer());

        final Button button = (Button) findViewById(R.id.tutorialButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with a count of 5, a tap on pages 0 to 3 moves one page on, and a
                // tap on page 4 ends the tutorial.
                if (pager.getCurrentItem() < adapter.getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    finishTutorial();
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Uses the same last-page test as the click handler. The label only changes on a
                // page change, so the first page keeps the text set in the layout.
                button.setText(position < adapter.getCount() - 1 ? R.string.tutorialNext : R.string.tutorialStart);
            }
        });

        statsSubscription = DataProvider.DataWS.getTutorialStats()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StatsWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Without stats the pages keep their figures hidden.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(StatsWSResponse statsWSResponse) {
                        // Held before setStats, because the rebuilt pages read getStats().
                        stats = statsWSResponse.stats;
                        adapter.setStats(stats);
                    }
                });
    }

    /**
     * Null until the stats answer arrives, and stays null if the request fails.
     */
    public Stats getStats() {
        return stats;
    }

    /**
     * finish drops the tutorial from the back stack, so Back from MainActivity does not return
     * here.
     */
    private void finishTutorial() {
        PreferenceHelper.setTutorialDone();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // statsSubscription is set in every onCreate, so it is never null here.
        statsSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
    }

    @Override
    protected boolean needMoney() {
        return false;
    }
}
