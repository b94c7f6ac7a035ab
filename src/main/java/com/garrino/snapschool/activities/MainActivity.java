/*
 * Runs the app's main screen: a toolbar, a bottom navigation bar that swaps one of four fragments
 * into the fragment container, and a camera button. A fresh launch first sends the user to the
 * tutorial or to sign-in. Results from sign-in, duty details and picture picking all arrive in
 * onActivityResult. The PictureRetriever sees them first, then this activity's own request codes,
 * and anything left goes to an InAppFragment if one is shown. A successful sign-in sets a flag
 * that onPostResume uses to reset the data provider and notify every hosted listener fragment,
 * while the back-stack listener keeps the Up arrow in step with the back stack.
 */
package com.garrino.snapschool.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.garrino.snapschool.R;
import com.garrino.snapschool.SnapschoolApplication;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.common.PictureRetrieverListener;
import com.garrino.snapschool.ui.mainScreen.about.AboutFragment;
import com.garrino.snapschool.ui.mainScreen.common.BaseTabPagerFragment;
import com.garrino.snapschool.ui.mainScreen.common.CustomBottomNavigationView;
import com.garrino.snapschool.ui.mainScreen.common.EmptyRefreshableFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.ActivityFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.AllDutiesFlowFragment;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.dutyFlowBase.DutyFlowItemClick;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.ProfileFragment;
import com.garrino.snapschool.ui.widget.HeaderDialog;
import com.garrino.snapschool.utils.RippleUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements DutyFlowItemClick, PictureRetrieverListener,
    FragmentManager.OnBackStackChangedListener, AuthenticationChangeListener {


  /**
   * Saved-state key for selectedMenu; initBottomNav reads it back on recreation to check the same
   * tab again.
   */
  private static final String SELECTED_MENU = "SELECTED_MENU";
  /**
   * Request code used when duty details are opened from a list item; a RESULT_OK reply makes every
   * DutyChangeListener fragment refresh.
   */
  public static final int CODE_DUTY_CHANGED = 5;

  public static final int CODE_FILTERS_CHANGED = 10;

  private Toolbar toolbar;
  private CustomBottomNavigationView bottomNav;
  /**
   * Holds the menu item id of the checked tab, not its position, because findItem looks it up by
   * id on restore.
   */
  private int selectedMenu;
  private PictureRetriever pictureRetriever;
  /**
   * Shared by connect and signUp, so both replies go through onActivityAuthenticationResult.
   */
  private static final int CODE_AUTHENTICATION = 0;
  /**
   * Set when sign-in succeeds and read and cleared in onPostResume, so the UI refresh waits until
   * the activity has resumed.
   */
  private boolean authenticationResult = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    initActionBar();

    // Registered before the first shouldDisplayHomeUp call so the Up arrow is correct at creation
    // and after every later back-stack change.
    getSupportFragmentManager().addOnBackStackChangedListener(this);
    shouldDisplayHomeUp();

    // Runs on every creation, so a tab is selected and its fragment committed even when the
    // tutorial branch below finishes this activity.
    initBottomNav(savedInstanceState);

    pictureRetriever = new PictureRetriever(this);

    // Only a fresh launch (no saved state) redirects. It goes to the tutorial and finishes, or to
    // sign-in with closeAppOnBack true. An authenticated user, including after recreation, gets a
    // user-information refresh; a recreated unauthenticated activity does none of these.
    if (savedInstanceState == null && !PreferenceHelper.tutorialIsDone()) {
      startActivity(new Intent(this, TutorialActivity.class));
      finish();
    } else if (savedInstanceState == null && !PreferenceHelper.userIsAuthenticated()) {
      connect(true);
    } else if (PreferenceHelper.userIsAuthenticated()) {
      callAndGetUserInformation();
    }

    ImageView takePictureButton = (ImageView) findViewById(R.id.take_picture_btn);
    takePictureButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startCameraActivity();
      }
    });
    RippleUtils.addRipple(takePictureButton, R.color.takePictureRipple);
  }

  private void initBottomNav(Bundle savedInstanceState) {
    bottomNav = ((CustomBottomNavigationView) findViewById(R.id.bottom_nav_bar));
    bottomNav.setTextVisibility(false);
    bottomNav.enableAnimation(false);
    bottomNav.enableShiftingMode(false);
    bottomNav.enableItemShiftingMode(false);
    bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
      @Override
      public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectFragment(item);
        return true;
      }
    });

    MenuItem menuToSelect;
    if (savedInstanceState != null) {
      // On recreation the tab comes back by its stored menu id; on a fresh launch the first menu
      // item is used.
      selectedMenu = savedInstanceState.getInt(SELECTED_MENU, 0);
      menuToSelect = bottomNav.getMenu().findItem(selectedMenu);
    } else {
      menuToSelect = bottomNav.getMenu().getItem(0);
    }
    selectFragment(menuToSelect);
  }

  /**
   * Maps a menu id to a new fragment and tag. An unmatched id leaves frag null, but the item is
   * still checked and recorded. The fragment is replaced only when none with that tag exists, so
   * reselecting the current tab, or restoring after recreation when the fragment manager has
   * already brought the fragment back, keeps the existing instance.
   */
  private void selectFragment(MenuItem item){

    Fragment frag = null;
    String tag = null;
    switch (item.getItemId()) {
      case R.id.menu_duties:
        frag = AllDutiesFlowFragment.newInstance();
        tag = AllDutiesFlowFragment.TAG;
        break;
      case R.id.menu_activity:
        frag = ActivityFlowFragment.newInstance();
        tag = ActivityFlowFragment.TAG;
        break;
      case R.id.menu_profile:
        frag = ProfileFragment.newInstance();
        tag = ProfileFragment.TAG;
        break;
      case R.id.menu_info:
        frag = AboutFragment.newInstance();
        tag = AboutFragment.TAG;
        break;
    }
    selectedMenu = item.getItemId();
    item.setChecked(true);

    // The icon tint selector is applied again on every selection, including the first one from
    // initBottomNav.
    bottomNav.setItemIconTintList(ResourcesCompat.getColorStateList(getResources(), R.color.nav_color_selector, null));

    if (frag != null && getSupportFragmentManager().findFragmentByTag(tag) == null) {
      FragmentManager fm = getSupportFragmentManager();
      // popBackStack is asynchronous, so the count stays fixed during the loop and one pop is
      // queued per entry. With two entries, two pops are queued before the replace, and none of
      // the previous tab's stacked screens survive.
      for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
        fm.popBackStack();
      }
      fm.beginTransaction()
          .replace(R.id.fragmentContainer, frag, tag)
          .commit();
    }
  }

  @Override
  public void onBackStackChanged() {
    shouldDisplayHomeUp();
  }

  /**
   * Up is shown only while the back stack has entries; the null check covers the case where no
   * support action bar is set.
   */
  private void shouldDisplayHomeUp(){
    boolean hasBackStack = getSupportFragmentManager().getBackStackEntryCount() > 0;
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackStack);
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    // Pops one entry; onBackStackChanged then hides the arrow once the stack is empty.
    getSupportFragmentManager().popBackStack();
    return true;
  }

  private void initActionBar() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
  }

  @Override
  boolean needScreenTrackingId() {
    return false;
  }

  @Override
  protected void handleUserInformationUpdatedSuccess() {
  }

  private void startCameraActivity() {
    // Only authenticated users can open the camera; others get the sign-in dialog.
    if (PreferenceHelper.userIsAuthenticated()) {
      startActivity(new Intent(this, CameraActivity.class));
    } else {
      displayNotAuthenticated();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // If the PictureRetriever returns true, the switch is skipped and the result still reaches the
    // InAppFragment or super. Authentication and duty codes return early and are never forwarded;
    // other codes fall through to forwarding.
    if (!pictureRetriever.onActivityResult(requestCode, resultCode, data)) {
      switch (requestCode) {
        case CODE_AUTHENTICATION:
          onActivityAuthenticationResult(resultCode);
          return;
        case CODE_DUTY_CHANGED:
          if(resultCode == Activity.RESULT_OK){
            onFavoriteChangeResult();
          }
          return;
        default:
          break;
      }
    }

    // The InAppFragment is looked up under its canonical class name as the tag.
    Fragment inAppFragment =
        getSupportFragmentManager().findFragmentByTag(InAppFragment.class.getCanonicalName());
    if (inAppFragment != null) {
      inAppFragment.onActivityResult(requestCode, resultCode, data);
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * ResultCode_USER_CONNECTED marks the UI for an authentication refresh in onPostResume. Codes
   * other than ResultCode_USER_CONNECTED and ResultCode_CLOSE_APP are ignored.
   */
  private void onActivityAuthenticationResult(int resultCode) {
    switch (resultCode) {
      case AuthenticationActivity.ResultCode_CLOSE_APP:
        finish();
        break;
      case AuthenticationActivity.ResultCode_USER_CONNECTED:
        authenticationResult = true;
        // The options menu is rebuilt so it matches the signed-in state.
        invalidateOptionsMenu();
        break;
      default:
        break;
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (authenticationResult) {
      // The provider is reset before fragments are notified, so any reload they start goes through
      // the reset provider.
      DataProvider.resetCurrentProvider();
      updateUIAfterAuthenticationChange(true);
    }
    // Cleared on every resume, so one sign-in triggers exactly one refresh.
    authenticationResult = false;
  }

  @Override
  public void updateUIAfterAuthenticationChange(boolean isAuthenticated) {
    List<Fragment> fragmentList =
        getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragmentList) {
      if (fragment instanceof AuthenticationChangeListener) {
        ((AuthenticationChangeListener) fragment)
            .updateUIAfterAuthenticationChange(isAuthenticated);
      }
      if(fragment instanceof DutyChangeListener){ ((DutyChangeListener) fragment).updateDutiesFlowAfterDutyChange(); }
    }
  }

  /**
   * Runs after a duty-details screen returns RESULT_OK; only DutyChangeListener fragments are told
   * to reload.
   */
  public void onFavoriteChangeResult() {
    List<Fragment> fragmentList =
        getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragmentList) {
      if(fragment instanceof DutyChangeListener){ ((DutyChangeListener) fragment).updateDutiesFlowAfterDutyChange(); }
    }
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Pairs with the removal in onStop, which runs before super.onStop, so the application's count
    // of started activities stays balanced.
    if (getApplication() != null) {
      ((SnapschoolApplication) getApplication()).addActivityTrack();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the selected tab id and the PictureRetriever's state; they come back in initBottomNav
    // and onRestoreInstanceState.
    outState.putInt(SELECTED_MENU, selectedMenu);
    pictureRetriever.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    if (getApplication() != null) {
      ((SnapschoolApplication) getApplication()).removeActivityTrack();
    }
    super.onStop();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    pictureRetriever.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onDutyFlowItemClicked(Duty duty) {
    Intent intent = DutyDetailActivity.buildIntent(this, duty);
    // Started for a result so that changes made in the details screen can refresh the duty lists.
    startActivityForResult(intent, CODE_DUTY_CHANGED);
  }

  /**
   * closeAppOnBack is true for the first-launch sign-in and false when sign-in comes from the
   * not-authenticated dialog.
   */
  public void connect(boolean closeAppOnBack) {
    Intent intent = new Intent(this, AuthenticationActivity.class);
    intent.putExtra(AuthenticationActivity.CLOSE_APP_ON_BACK, closeAppOnBack);
    startActivityForResult(intent, CODE_AUTHENTICATION);
  }

  public void signUp() {
    Intent intent = new Intent(this, AuthenticationActivity.class);
    intent.putExtra(AuthenticationActivity.START_WITH_SIGN_UP_EXTRA, true);
    // Uses the same request code as connect, so a sign-up result is handled like a sign-in.
    startActivityForResult(intent, CODE_AUTHENTICATION);
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public View getSnackbarContainer() {
    return findViewById(R.id.fragmentContainer);
  }

  @Override
  public void onPictureSelected(ArrayList<Uri> pictureUriList) {
    Intent intent = DutyEditionActivity.buildLaunchIntent(this, pictureUriList);
    startActivity(intent);
  }

  @Override
  protected void onNoInternetDetected() {
    // Only fragments of the two flow base types are told about the lost connection; other
    // fragments are skipped.
    List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragmentList) {
      if (fragment instanceof EmptyRefreshableFlowFragment) {
        ((EmptyRefreshableFlowFragment) fragment).onNoInternet();
      } else if (fragment instanceof BaseTabPagerFragment) {
        ((BaseTabPagerFragment) fragment).onNoInternet();
      }
    }
  }

  public void displayNotAuthenticated() {
    // Posted to the UI thread so the dialog can be requested from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final HeaderDialog dialog = new HeaderDialog();
        dialog.setColor(ContextCompat.getColor(MainActivity.this, R.color.pink));
        dialog.setTitle(getString(R.string.connection_needed).toUpperCase());
        dialog.setMessage(getString(R.string.dialog_notAuthenticatedContent));
        dialog.setTextGravity(Gravity.CENTER);
        dialog.setImage(R.drawable.ic_connexion_dialog, false);
        dialog.setButtons(getString(R.string.navConnect), getString(R.string.registerLater),
            new HeaderDialog.DialogButtonClickListener() {
              @Override
              public void onPositiveBtnClick() {
                // Passes false so backing out of sign-in returns here instead of closing the app.
                connect(false);
                dialog.dismiss();
              }

              @Override
              public void onNegativeBtnClick() {
                dialog.dismiss();
              }
            });
        dialog.show(getSupportFragmentManager(), HeaderDialog.TAG);
      }
    });
  }

  @Override
  protected boolean useKeyboardUtils(){
    return false;
  }

  @Override
  public void onBackPressed() {
    ProfileFragment fragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
    // When the profile fragment's closeFab returns true, it has used the back press and the
    // activity does not go back; otherwise normal back handling runs.
    if(fragment == null || !fragment.closeFab()) {
      super.onBackPressed();
    }
  }

  /**
   * Implemented by fragments that reload their duty lists after a duty changes or the user signs
   * in.
   */
  public interface DutyChangeListener {
    void updateDutiesFlowAfterDutyChange();
  }
}
