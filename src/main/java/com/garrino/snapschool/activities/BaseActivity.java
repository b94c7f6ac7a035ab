/*
 * Base activity that gives every screen shared behaviour: a soft keyboard hidden on fragment
 * changes, a task colour, screen and action analytics, fragment switching inside
 * R.id.fragmentContainer, and a token and gem counter in the options menu. Between onStart and
 * onStop it registers with DataProvider and listens for upload and money broadcasts. Those
 * broadcasts call callAndGetUserInformation, which saves the fetched user and invalidates the
 * menu, so onPrepareOptionsMenu redraws the counts from PreferenceHelper. Subclasses must
 * implement needScreenTrackingId and handleUserInformationUpdatedSuccess, and their layouts need
 * the fragmentContainer and coordinatorLayout ids.
 */
package com.garrino.snapschool.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.AnalyticsTrackers;
import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.ws.response.UserProfileWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;
import com.garrino.snapschool.ui.utils.KeyboardUtils;
import com.garrino.snapschool.ui.utils.UiText;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/*
 * This Activity is the generic one from which the others will come from. It offers helper methods and
 * information fetching that will be useful for the children.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Latest profile request, kept so that a newer call or onDestroy can cancel it; null until
     * callAndGetUserInformation first runs.
     */
    private Subscription requestUserInformationSub;
    /**
     * Set only in onPostCreate when the content view has a child and useKeyboardUtils() is true,
     * so it can stay null and onDestroy checks for that.
     */
    private KeyboardUtils keyboardUtils;

    /***************************************************************************
     * LIFECYCLE METHODS
    ****************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On every back stack change the focused view loses focus and the soft keyboard is hidden,
        // so a keyboard opened in one fragment does not stay over the next.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    focusedView.clearFocus();
                }
            }
        });
        // Called in onCreate, so a screen view is logged each time the activity is created,
        // recreation included.
        innerTrackView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        lollipopTaskColorCorrection();
        // Runs in onPostCreate so a subclass's setContentView in onCreate has already run; the
        // first child of android.R.id.content is then the activity's own root layout.
        View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if (view != null && useKeyboardUtils()) {
            keyboardUtils = new KeyboardUtils(this, view);
            keyboardUtils.enable();
        }
    }

    /**
     * On API 21 and above, sets the recents card colour from the theme's colorPrimaryDark; older
     * versions skip it.
     */
    private void lollipopTaskColorCorrection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null, getThemePrimaryDarkColor());
            setTaskDescription(td);
        }
    }

    /**
     * With resolveRefs true, a colour given as a reference to another resource is followed down to
     * its final value in data.
     */
    public int getThemePrimaryDarkColor() {
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        return typedValue.data;
    }

    /**
     * Reloads the profile, from which the token and gem counts shown in the menu are saved.
     */
    private void refreshToken(){
        callAndGetUserInformation();
    }

    private void openDuty(Duty duty) {
        startActivity(DutyDetailActivity.buildIntent(this, duty));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so these receivers only fire between onStart and
        // onStop; broadcasts sent while the activity is stopped are not seen.
        DataProvider.registerToDataProvider(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(UploadService.UPLOAD_COMPLETED));
        LocalBroadcastManager.getInstance(this).registerReceiver(moneyReceiver, new IntentFilter(InAppFragment.ON_MONEY_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadFailedReceiver, new IntentFilter(UploadService.UPLOAD_FAILED));
    }

    /**
     * On a completed upload, reloads the profile and, when the broadcast carries the uploaded
     * duty, opens its detail screen.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshToken();
            if (intent.hasExtra(UploadService.EXTRA_UPLOADED_DUTY)) {
                openDuty((Duty) intent.getParcelableExtra(UploadService.EXTRA_UPLOADED_DUTY));
            }
        }
    };
    /**
     * A money change reloads the profile so the menu counts match the saved user.
     */
    private BroadcastReceiver moneyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshToken();
        }
    };
    /**
     * Shows the failure text as a long Snackbar on the content root; a broadcast without the
     * message extra shows nothing.
     */
    private BroadcastReceiver uploadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(UploadService.EXTRA_UPLOAD_ERROR_MESSAGE)) {
                Snackbar.make(findViewById(android.R.id.content), intent.getStringExtra(UploadService.EXTRA_UPLOAD_ERROR_MESSAGE), Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onStop() {
        // Mirrors onStart step for step, before super.onStop.
        DataProvider.unregisterToDataProvider(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(moneyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadFailedReceiver);
        super.onStop();
    }

    /***************************************************************************
     * FRAGMENT BEHAVIOUR METHODS
     ****************************************************************************/

    public Fragment showFragment(Class fragmentClass) {
        // Reuses a fragment already tagged with the class's canonical name, or instantiates one by
        // that name, which needs a public no-argument constructor. The back stack is emptied first
        // and the replace is not added to it, so the fragment becomes the root. It is returned
        // before the asynchronous commit runs.
        FragmentManager fm = getSupportFragmentManager();
        String tagName = fragmentClass.getCanonicalName();
        Fragment fragment = fm.findFragmentByTag(tagName);

        if (fragment == null) {
            fragment = Fragment.instantiate(this, tagName);
        }

        clearFragmentStack(fm);
        fm.beginTransaction().replace(R.id.fragmentContainer, fragment, tagName).commit();

        return fragment;
    }

    private void clearFragmentStack(FragmentManager fm) {
        // The count is read once and each pop is immediate, so the stack is empty before
        // showFragment commits its replace.
        int stackSize = fm.getBackStackEntryCount();
        for (int i = stackSize; i > 0; i--) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * A null toVisible means flip the current state.
     */
    public void toggleFragment(String fragmentClassName, Bundle params) {
        toggleFragment(fragmentClassName, null, params);
    }

    /**
     * Outcomes: toVisible null adds when hidden and pops when shown; true adds when hidden and
     * does nothing when shown; false pops when shown and does nothing when hidden. The params only
     * reach a newly instantiated fragment.
     */
    public void toggleFragment(final String fragmentClassName, Boolean toVisible, Bundle params) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentClassName);
        boolean isVisible = fragmentIsVisible(fragment);
        if ((toVisible != null && toVisible) || !isVisible) {
            if ((toVisible == null || toVisible) && !isVisible) {
                if (fragment == null) {
                    fragment = Fragment.instantiate(this, fragmentClassName, params);
                }
                // add keeps the fragment underneath, and the back stack entry is named after the
                // class so Back removes this one.
                fm.beginTransaction().add(R.id.fragmentContainer, fragment, fragmentClassName).addToBackStack(fragmentClassName).commit();
            }
        } else {
            fm.popBackStackImmediate();
        }
    }

    /***************************************************************************
     * MENU HANDLING METHODS
     ****************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The money items are inflated only when the subclass wants them and the user is logged
        // in; their action views send clicks to onClick.
        if (needMoney() && PreferenceHelper.userIsAuthenticated()) {
            getMenuInflater().inflate(R.menu.money_display, menu);
            MenuItem menuToken = menu.findItem(R.id.menuToken);
            MenuItem menuGem = menu.findItem(R.id.menuGem);
            menuToken.getActionView().setOnClickListener(this);
            menuGem.getActionView().setOnClickListener(this);
            result = true;
        }
        return result;
    }

    /**
     * Subclasses return false to hide the token and gem counter.
     */
    protected boolean needMoney(){
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Counts are re-read from preferences each time the menu is prepared, which
        // invalidateOptionsMenu triggers after a profile save. If the money items were not
        // inflated nothing is changed, and true is still returned so the menu shows.
        Integer tokenAmount = PreferenceHelper.getUserTokensNumber();
        Integer gemAmount = PreferenceHelper.getUserGemsNumber();

        MenuItem menuToken = menu.findItem(R.id.menuToken);
        MenuItem menuGem = menu.findItem(R.id.menuGem);

        if (menuToken != null && menuGem != null) {
            View menuTokenView = MenuItemCompat.getActionView(menuToken);
            View menuGemView = MenuItemCompat.getActionView(menuGem);

            ((ImageView) menuTokenView.findViewById(R.id.imageType)).setImageResource(R.drawable.ic_menu_token);
            ((TextView) menuTokenView.findViewById(R.id.amount)).setText(getString(R.string.money_counter, tokenAmount));

            ((ImageView) menuGemView.findViewById(R.id.imageType)).setImageResource(R.drawable.ic_menu_gem);
            ((TextView) menuGemView.findViewById(R.id.amount)).setText(getString(R.string.money_counter, gemAmount));
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Only a view whose id matches one of the two money items opens the in-app screen, and
        // nothing happens if that fragment is already added. Unlike showFragment, this replace is
        // added to the back stack, so Back returns to the previous fragment.
        if (view.getId() == R.id.menuGem || view.getId() == R.id.menuToken) {
            FragmentManager fm = getSupportFragmentManager();
            String tagName = InAppFragment.class.getCanonicalName();
            Fragment fragment = fm.findFragmentByTag(tagName);

            if (!fragmentIsVisible(fragment)) {
                if (fragment == null) {
                    fragment = Fragment.instantiate(this, tagName);
                }
                fm.beginTransaction().replace(R.id.fragmentContainer, fragment, tagName).addToBackStack(tagName).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        returnValue = super.onOptionsItemSelected(item);
        // Home is handled only when super did not consume it: it pops one fragment asynchronously,
        // or finishes the activity when the back stack is empty.
        if (!returnValue) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    FragmentManager fm = getSupportFragmentManager();

                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        finish();
                    }
                    returnValue = true;
                    break;
            }
        }

        return returnValue;
    }

    /**
     * @param fragment The Fragment to check.
     * @return Return true if the given fragment is non-null and currently added to its activity.
     */
    protected boolean fragmentIsVisible(Fragment fragment) {
        return fragment != null && fragment.isAdded();
    }

    /***************************************************************************
     * ANALYTICS METHODS
     ****************************************************************************/

    protected int getScreenNameIdAnalytics(){
        // Default screen id of 0; subclasses override it to name their screen.
        return 0;
    }

    protected void innerTrackView() {
        if (needScreenTrackingId())
            AnalyticsTrackers.trackView(this, getScreenNameIdAnalytics());
    }

    /**
     * Logged against the screen id whether or not needScreenTrackingId is true.
     */
    protected void innertrackAction(int action) {
        AnalyticsTrackers.trackAction(this, getScreenNameIdAnalytics(), action);
    }

    /**
     * Package-private, so it can only be implemented by subclasses in this package.
     */
    abstract boolean needScreenTrackingId();

    /***************************************************************************
     * Data fetching
     ****************************************************************************/

    @Override
    protected void onDestroy() {
        // Cancels a pending profile request so its callbacks do not touch a destroyed activity.
        if (requestUserInformationSub != null && !requestUserInformationSub.isUnsubscribed()) {
            requestUserInformationSub.unsubscribe();
        }
        if (keyboardUtils != null){
            keyboardUtils.disable();
        }
        super.onDestroy();
    }

    /**
     * Loads the user's information, saves it and refreshes the menu.
     */
    protected void callAndGetUserInformation() {
        // A request still pending is dropped for the new one, so onDestroy, which cancels the
        // stored one, leaves none running. Results come back on the main thread because onNext
        // updates the menu and shows a Snackbar.
        if (requestUserInformationSub != null) {
            requestUserInformationSub.unsubscribe();
        }
        requestUserInformationSub = DataProvider.UserWS.getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .cache()
                .subscribe(new Observer<UserProfileWSResponse>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only printed, with no retry and nothing shown on screen.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(UserProfileWSResponse userProfileWSResponse) {
                        // On success the user is saved before the subclass hook and the menu
                        // refresh, so both read fresh values. A failed response shows its error on
                        // R.id.coordinatorLayout.
                        if (userProfileWSResponse.isSuccess()) {
                            PreferenceHelper.saveUser(userProfileWSResponse.user);
                            handleUserInformationUpdatedSuccess();
                            invalidateOptionsMenu();
                        } else {
                            Snackbar.make(findViewById(R.id.coordinatorLayout), UiText.getErrorMessage(userProfileWSResponse), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Called on the main thread after the fetched user is saved, before the menu is invalidated.
     */
    protected abstract void handleUserInformationUpdatedSuccess();

    /**
     * No-op by default; subclasses override it to react to a lost connection.
     */
    protected void onNoInternetDetected() {

    }

    /**
     * Subclasses return false to skip KeyboardUtils.
     */
    protected boolean useKeyboardUtils(){
        return true;
    }

    public void displayNoInternetConnectionAlert() {
        // Safe to call from any thread, because the hook always runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onNoInternetDetected();
            }
        });
    }
}
