/*
 * Drives the profile screen's Account, Friends and Notification tabs, the user search and the
 * signed-out prompt under Robolectric, against the backend that AppRun points the app at. Each
 * test signs a user in with start or AppRun, launches the main screen, and opens a tab through
 * openTab, which taps the profile menu and selects a pager page. It then works the views and
 * dialogs, and checks both the screen (texts, drawable resource ids, snackbars, started intents)
 * and the server's state, read back with blocking DataProvider.UserWS calls. Helpers create extra
 * accounts and act as them by switching the access token that PreferenceHelper stores, which the
 * app's calls share. Waits go through AppRun.waitUntil because the server's answers arrive
 * asynchronously.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrino.snapschool.activities.AuthenticationActivity;
import com.garrino.snapschool.activities.FriendsSearchActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.NotificationSettings;
import com.garrino.snapschool.data.model.User;
import com.garrino.snapschool.data.model.ws.params.NotificationSettingsWSParams;
import com.garrino.snapschool.data.model.ws.params.StudyLevelWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFriendWSParams;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.mainScreen.profileScreen.ProfileFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.AccountFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.FriendsFragment;
import com.garrino.snapschool.ui.mainScreen.profileScreen.pagerFragments.NotificationFragment;
import com.garrino.snapschool.ui.widget.InputWithImage;
import com.garrino.snapschool.ui.widget.SafeSwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the profile tabs, the user search and the signed-out prompt, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFriendsTest {

    /**
     * A fresh account shows zero posts, right answers and popularity, and the country that start
     * stores (en_GB) is shown by its name.
     */
    @Test
    public void accountTabLoadsTheProfileAndSendsTheEditedForm() throws Exception {
        Activity main = start("alice");
        View root = openTab(main, 0, AccountFragment.class);
        // The nickname and the level label come from the server's profile answer, so both are
        // waited for before the form is read.
        AppRun.waitUntil(() -> "alice".equals(text(root, R.id.userNickname)) && "GCSE".equals(text(root, R.id.level)));
        assertEquals("0 0 0 United Kingdom London", text(root, R.id.nbPost) + " " + text(root, R.id.nbRightAnswer) + " "
                + text(root, R.id.popularity) + " " + text(root, R.id.country) + " " + text(root, R.id.city));

        ((InputWithImage) root.findViewById(R.id.email)).getEditText().setText("alice@school.example");
        // Each pick waits for its field to be visible before tapping it, so a field that appears
        // only after an earlier choice is still reached.
        pick(root, R.id.country, "France");
        pick(root, R.id.level, "Première");
        pick(root, R.id.discipline, "S");
        // The city field opens a dialog whose list is filled by a server search on the query text.
        root.findViewById(R.id.city).performClick();
        Dialog cities = ShadowDialog.getLatestDialog();
        ListView cityList = (ListView) cities.findViewById(R.id.list);
        // A query cleared before its answer comes leaves the list empty.
        ((SearchView) cities.findViewById(R.id.searchView)).setQuery("Ly", false);
        ((SearchView) cities.findViewById(R.id.searchView)).setQuery("", false);
        // Real time passes and the looper is drained, so an answer to "Ly" that was still on its
        // way has arrived before the empty list is checked.
        Thread.sleep(1000);
        AppRun.idle();
        assertEquals(0, cityList.getCount());
        ((SearchView) cities.findViewById(R.id.searchView)).setQuery("Ly", false);
        // With the query standing, "Ly" matches exactly one city; the final assertion shows it is
        // Lyon.
        AppRun.waitUntil(() -> cityList.getCount() == 1);
        cityList.performItemClick(null, 0, 0);
        root.findViewById(R.id.birthday).performClick();
        // DatePickerDialog months are zero-based, so (2004, 2, 1) is 1 March 2004, which is the
        // "2004-03-01" checked at the end.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2004, 2, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        root.findViewById(R.id.sendUpdate).performClick();
        // The success snackbar shows that the server accepted the update before the profile is
        // fetched again.
        waitForSnackbar(main, R.string.updateProfileSuccess);

        // The profile is read back from the server, so the check covers what was actually sent and
        // not only what the form shows.
        User me = me();
        assertEquals("alice@school.example 2004-03-01 Lyon 6-61", me.email + " " + me.birthdate + " " + me.location.locality + " "
                + me.studyLevel.getStudyLevelValue());
    }

    /**
     * A password change makes the server issue a new token, which the app must store or its later
     * calls would use a stale one.
     */
    @Test
    public void changingThePasswordKeepsTheNewTokenAndSendsTheProfile() throws Exception {
        Activity main = start("alice");
        View root = openTab(main, 0, AccountFragment.class);
        AppRun.waitUntil(() -> "alice".equals(text(root, R.id.userNickname)));
        // Read before the update so the assertion below can show that the stored token was
        // replaced.
        String oldToken = PreferenceHelper.getAccessToken();
        ((InputWithImage) root.findViewById(R.id.email)).getEditText().setText("alice@new.example");
        ((InputWithImage) root.findViewById(R.id.password)).getEditText().setText(AppRun.PASSWORD);
        ((InputWithImage) root.findViewById(R.id.newPassword)).getEditText().setText("newSecret3");
        root.findViewById(R.id.sendUpdate).performClick();
        waitForSnackbar(main, R.string.updateProfileSuccess);

        assertNotEquals(oldToken, PreferenceHelper.getAccessToken());
        assertEquals("alice@new.example", me().email);
        // After a successful update both password fields are emptied, so their concatenation is
        // the empty string.
        assertEquals("", text(root, R.id.password) + text(root, R.id.newPassword));
        // Signing in with the new password must succeed; the blocking single() call throws if the
        // call fails.
        assertNotNull(DataProvider.UserWS.loginUser(new UserWSParams.Builder().setLogin("alice").setPassword("newSecret3").build())
                .toBlocking().single().login);
    }

    /**
     * The switches must reflect the settings held on the server, and each tap sends one change and
     * shows the success snackbar.
     */
    @Test
    public void notificationSwitchesShowTheProfileAndSendEachChange() throws Exception {
        AppRun.pointAppAtBackend();
        // As in start: with a country the backend does not list, the Account tab's form never loads
        // the levels and saves the level's label in place of its id.
        PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userCountry, "en_GB");
        AppRun.signIn("alice");
        // The settings are set on the server before launch, so the switches can only show them if
        // the screen loads the profile.
        DataProvider.UserWS.updateUserProfile(new UserWSParams.Builder().setNotificationSettings(new NotificationSettingsWSParams.Builder()
                .setFriendRequest(false).setExamResponse(true).setExamResponseOwner(true).setExamResponseFavorite(true).build()).build())
                .toBlocking().single();
        Activity main = AppRun.launch();
        // The nickname reaches the preferences once the profile has been fetched, which happens
        // before the tab is opened.
        AppRun.waitUntil(() -> "alice".equals(PreferenceHelper.getUserNickname()));
        // Tab 2 is the notifications page.
        View root = openTab(main, 2, NotificationFragment.class);
        SafeSwitchCompat friendRequest = (SafeSwitchCompat) root.findViewById(R.id.notificationFriendRequest);
        SafeSwitchCompat examResponse = (SafeSwitchCompat) root.findViewById(R.id.notificationExamResponse);
        assertFalse(friendRequest.isChecked());
        assertTrue(examResponse.isChecked());
        AppRun.settle(main);
        // No snackbar yet: setting the switches from the loaded profile did not raise an update
        // message.
        assertNull(main.getWindow().getDecorView().findViewById(R.id.snackbar_text));

        examResponse.performClick();
        waitForSnackbar(main, R.string.updateProfileSuccess);
        NotificationSettings sent = me().notificationSetting;
        // Only examResponse changed: friendRequest stays off, examResponseOwner stays on, and the
        // stored preference follows the new value.
        assertTrue(!sent.friendRequest && !sent.examResponse && sent.examResponseOwner && !PreferenceHelper.getNotificationExamResponse());

        // Offline, the change fails and the switch goes back to the stored setting.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be restored at the end.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        friendRequest.performClick();
        // The failed change puts the switch back to unchecked, the value the server still holds.
        AppRun.waitUntil(() -> !friendRequest.isChecked());
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    @Test
    public void signedOutTheProfileTabOffersSignInAndSignUp() throws Exception {
        AppRun.pointAppAtBackend();
        // With the tutorial marked done, the launch lands on the main screen rather than the
        // tutorial.
        PreferenceHelper.setTutorialDone();
        Activity main = AppRun.launch();
        // Takes the activity queued during launch off the list, so the next reads see only what
        // the buttons start.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.menu_profile).performClick();
        AppRun.settle(main);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.navConnect)));
        main.findViewById(R.id.signInBtn).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
        // Sign-in leaves the sign-up extra false; the sign-up button sets it true.
        assertFalse(signIn.getBooleanExtra("START_WITH_SIGN_UP_EXTRA", false));
        main.findViewById(R.id.signUpBtn).performClick();
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra("START_WITH_SIGN_UP_EXTRA", false));
    }

    /**
     * Builds 22 relations for alice: bob's pending request, carol and dan as accepted friends, and
     * 19 invitations alice sent. The first page shows 20 of them, and scrolling loads the other
     * two.
     */
    @Test
    public void friendsTabListsRelationsPagesAcceptsRemovesAndShares() throws Exception {
        Activity main = start("alice");
        // alice's server id, which the other users need in order to invite her.
        int alice = me().id;
        String bob = account("bob");
        invite(bob, alice);
        String carol = account("carol");
        invite(carol, alice);
        String me = PreferenceHelper.getAccessToken();
        // Per invite, alice inviting carol back accepts carol's invitation, making them friends;
        // carol's id is read while acting as carol.
        invite(me, as(carol, () -> me().id));
        String dan = account("dan");
        invite(dan, alice);
        invite(me, as(dan, () -> me().id));
        for (int i = 0; i < 19; i++) {
            // Each zed account is created and then invited by alice, leaving 19 invitations that
            // wait for an answer.
            invite(me, as(account("zed" + i), () -> me().id));
        }
        View root = openTab(main, 1, FriendsFragment.class);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        // The first page holds 20 of the 22 relations.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(R.drawable.ic_relation_delete, icon(relation(list, "carol")));
        assertEquals(R.drawable.ic_relation_invitation_waiting, icon(relation(list, "zed0")));
        // An invitation alice sent offers no action, so its icon does not take clicks.
        assertFalse(relation(list, "zed0").isClickable());
        // Scrolling far past the end reaches the list's end and loads the next page, bringing the
        // total to 22.
        list.scrollBy(0, 100000);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 22);
        assertEquals(R.drawable.ic_relation_request_waiting, icon(relation(list, "bob")));

        View bobsIcon = relation(list, "bob");
        // Tapping bob's waiting request accepts it, and the same icon view turns into the delete
        // icon.
        bobsIcon.performClick();
        AppRun.waitUntil(() -> icon(bobsIcon) == R.drawable.ic_relation_delete);
        // Looked up again, so the row as bound from the adapter shows the new state too.
        assertEquals(R.drawable.ic_relation_delete, icon(relation(list, "bob")));
        // Tapping a friend's delete icon removes that relation from the list: 22 rows become 21.
        relation(list, "carol").performClick();
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 21);
        waitForSnackbar(main, R.string.friendRemoved);
        relation(list, "dan").performClick();
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        // row returns -1 because no row shows dan any more.
        assertEquals(-1, row(list, "dan"));
        // The removal is on the server: carol, acting with her own token, has no friends left.
        assertTrue(friends(carol).isEmpty());

        fab(root).performClick();
        // One second of looper time lets the panel's animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the panel open, Back closes it instead of finishing the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!main.isFinishing() && root.findViewById(R.id.subPanel).getVisibility() == View.GONE);
        fab(root).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickFabItem(root, R.string.fabFindFriendByMessageLegend);
        // The message item starts a chooser; the ACTION_SEND it wraps carries the invitation text
        // formatted with alice's nickname.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.shareInvitationSnapschool, "alice"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * After alice finds eve by a nickname search and invites her, eve, signed in on the same
     * device, sees alice's request waiting.
     */
    @Test
    public void searchFindsAUserWhoThenSeesTheInvitation() throws Exception {
        Activity main = start("alice");
        String eve = account("eve");
        View root = openTab(main, 1, FriendsFragment.class);
        fab(root).performClick();
        AppRun.idle();
        clickFabItem(root, R.string.fabFindFriendByNicknameLegend);
        // The activity started by the fab item, built by AppRun from main's last started intent.
        Activity search = AppRun.next(main);
        assertTrue(search instanceof FriendsSearchActivity);
        AppRun.idle();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        // Before any query the empty state shows the prompt to start a search.
        assertTrue(AppRun.visibleTexts(search).contains(search.getString(R.string.emptyDescriptionFriendSearchStart)));
        ((SearchView) ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("ev", true);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // A stranger shows the add icon, and tapping it turns the icon into a waiting invitation.
        assertEquals(R.drawable.ic_relation_request_add, icon(relation(list, "eve")));
        relation(list, "eve").performClick();
        AppRun.waitUntil(() -> icon(relation(list, "eve")) == R.drawable.ic_relation_invitation_waiting);

        // eve signs in on this device: the app stores her login as AuthenticationActivity does
        PreferenceHelper.setAccessToken(eve);
        // A new launch reads eve's stored token, so every call from this main screen is made as
        // eve.
        Activity evesMain = AppRun.launch();
        RecyclerView evesFriends = (RecyclerView) openTab(evesMain, 1, FriendsFragment.class).findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> evesFriends.getAdapter().getItemCount() == 1);
        assertEquals(R.drawable.ic_relation_request_waiting, icon(relation(evesFriends, "alice")));

        // Recreated, as on a rotation, the search screen still shows that the connection is lost.
        ActivityController<FriendsSearchActivity> again = Robolectric.buildActivity(FriendsSearchActivity.class).setup().recreate();
        again.get().displayNoInternetConnectionAlert();
        AppRun.idle();
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.noInternetLayout).getVisibility());
    }

    /**
     * Signs login in with a country the backend lists and launches the app, which must open the
     * main screen.
     */
    private static Activity start(String login) throws Exception {
        AppRun.pointAppAtBackend();
        // The country the sign-up form would have stored (one the backend lists).
        PreferenceHelper.setUserFormField(PreferenceHelper.KEY_userCountry, "en_GB");
        AppRun.signIn(login);
        Activity main = AppRun.launch();
        assertTrue(main instanceof MainActivity);
        return main;
    }

    /** Opens the profile tab's page of the given type, as the user taps it, and returns its view. */
    private static View openTab(Activity main, int tab, Class<? extends Fragment> type) {
        main.findViewById(R.id.menu_profile).performClick();
        // It opens on the Account tab, whose form saves the profile to the preferences once its
        // lists have loaded: a user sees that tab load before turning to another.
        AppRun.settle(main);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing is drawn here, and the pager's page scroll moves on as it is drawn.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // computeScroll is called twice; the comment above explains why the scroll has to be
        // advanced here.
        pager.computeScroll();
        pager.computeScroll();
        AppRun.idle();
        // The tab pages are children of ProfileFragment, so they are searched in its child
        // manager, and the first one of the wanted type is returned.
        Fragment profile = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(ProfileFragment.TAG);
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens a list field's dialog and taps the row showing label, once the rows have loaded. */
    private static void pick(View root, int field, String label) {
        AppRun.waitUntil(() -> root.findViewById(field).getVisibility() == View.VISIBLE);
        root.findViewById(field).performClick();
        // List-field dialogs use R.id.listview, unlike the city dialog's R.id.list.
        AppRun.pickIn((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview), label);
    }

    /**
     * Waits until the decor view holds a snackbar whose text equals the given string resource; a
     * snackbar with other text keeps it waiting.
     */
    private static void waitForSnackbar(Activity activity, int text) {
        String wanted = activity.getString(text);
        AppRun.waitUntil(() -> {
            TextView bar = (TextView) activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            return bar != null && wanted.contentEquals(bar.getText());
        });
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // InputWithImage wraps an EditText, so its text is read from there; any other id is read
        // as a TextView.
        return v instanceof InputWithImage ? ((InputWithImage) v).getEditText().getText().toString() : ((TextView) v).getText().toString();
    }

    /** Creates an account through the app's calls, as the sign-up form sends it, and returns its token. */
    private static String account(String login) {
        // AppRun.succeed runs the callback-style create call; the study-level codes are those the
        // sign-up form sends.
        AppRun.succeed(cb -> DataProvider.UserWS.createUser(new UserWSParams.Builder().setLogin(login).setEmail(login + "@mail.example")
                .setPassword(AppRun.PASSWORD).setStudyLevel(new StudyLevelWSParams.Builder().setPrimary("14").setSecondary("141").build())
                .build(), cb));
        // Logging in after creating the account returns the token that as and invite act with.
        return DataProvider.UserWS.loginUser(new UserWSParams.Builder().setLogin(login).setPassword(AppRun.PASSWORD).build())
                .toBlocking().single().login.accessToken;
    }

    /** Runs call as the user of token: the stored token is switched as a login stores it, then put back. */
    private static <T> T as(String token, Supplier<T> call) {
        // The current token is saved so it can be put back in the finally block, even when call
        // throws, and later calls run as the original user again.
        String mine = PreferenceHelper.getAccessToken();
        PreferenceHelper.setAccessToken(token);
        try {
            return call.get();
        } finally {
            PreferenceHelper.setAccessToken(mine);
        }
    }

    /** The user of token invites userId, or accepts their invitation. */
    private static void invite(String token, int userId) {
        // addFriend sends the invitation, or accepts one already received from userId.
        as(token, () -> AppRun.succeed(cb -> DataProvider.UserWS.addFriend(new UserFriendWSParams(userId), cb)));
    }

    private static List<User> friends(String token) {
        // Only the first page of up to 20 friends is read, from offset 0.
        return as(token, () -> DataProvider.UserWS.getFriends(20, 0).toBlocking().single().user);
    }

    /** Scrolls the list to the row showing login and returns its position, or -1. */
    private static int row(RecyclerView list, String login) {
        // A RecyclerView binds holders only near what is on screen, so each position is scrolled
        // into view before its holder is read; otherwise findViewHolderForAdapterPosition returns
        // null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && login.contentEquals(((TextView) holder.itemView.findViewById(R.id.nickname)).getText())) {
                return i;
            }
        }
        return -1;
    }

    private static View relation(RecyclerView list, String login) {
        // Returns the relationship icon in the row showing login; the login is expected to be in
        // the list.
        return list.findViewHolderForAdapterPosition(row(list, login)).itemView.findViewById(R.id.friendRelationship);
    }

    private static int icon(View relation) {
        // Robolectric's drawable shadow records the resource the drawable came from, so icons can
        // be compared with R.drawable ids.
        return shadowOf(((ImageView) relation).getDrawable()).getCreatedFromResId();
    }

    /** The button itself: the sub-panel's items hold buttons of the same id. */
    private static View fab(View root) {
        // Only direct children are checked, because findViewById could return an item's button
        // that has the same id.
        ViewGroup container = (ViewGroup) root;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getId() == R.id.fab) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("no fab");
    }

    private static void clickFabItem(View root, int label) {
        ViewGroup stack = (ViewGroup) root.findViewById(R.id.fabPanelStack);
        // The items show their labels in upper case, so the wanted string is upper-cased before it
        // is compared.
        String wanted = root.getContext().getString(label).toUpperCase();
        for (int i = 0; i < stack.getChildCount(); i++) {
            if (wanted.contentEquals(((TextView) stack.getChildAt(i).findViewById(R.id.label)).getText())) {
                stack.getChildAt(i).performClick();
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no fab item " + wanted);
    }

    private static User me() {
        // Fetches, blocking, the profile of whichever user's token is stored at the time of the
        // call.
        return DataProvider.UserWS.getUserProfile().toBlocking().single().user;
    }
}
