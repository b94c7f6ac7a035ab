/*
 * Robolectric tests of the main screen's duty lists against a backend: browsing with paging and
 * empty and offline states, search, filters with their chips, the activity tab's three lists, and
 * the reloads that follow a detail's OK result, an upload's end and a return from the store. Each
 * test first builds its data through the DataProvider web services and AppRun.post under accounts
 * switched by AppRun.signIn or PreferenceHelper.setAccessToken, then launches MainActivity and
 * waits on adapter counts, since the lists load asynchronously. The helpers post duties, open a
 * card's detail, switch bottom tabs and return pages of the activity tab's pager.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.activities.FiltersActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.ws.params.ResponseWSParams;
import com.garrino.snapschool.data.model.ws.params.UserFriendWSParams;
import com.garrino.snapschool.data.upload.ResponseUpload;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.AllDutiesFlowFragment;
import com.garrino.snapschool.ui.widget.HeaderDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;


import static com.garrino.snapschool.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DutyListsTest {

    /**
     * Subject ids as the backend knows them; cards and chips below show the maths one under GCSE
     * as MATHS and Maths.
     */
    private static final int MATHS = 20;
    private static final int ENGLISH = 21;

    @Test
    public void browseShowsTheEmptyViewThenTheCardsPagesAndOffersARetryWithoutInternet() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("reader");
        // Kept so the test can come back to the reader after posting as the author.
        String reader = PreferenceHelper.getAccessToken();
        int readerId = myId();
        MainActivity main = (MainActivity) AppRun.launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        View empty = main.findViewById(R.id.empty_view);
        // Before any friendship or post, the reader's list is empty and shows the empty view.
        AppRun.waitUntil(() -> empty.getVisibility() == View.VISIBLE);

        AppRun.signIn("author");
        int authorId = myId();
        // Friendship is set both ways: the author adds the reader here, the reader adds the author
        // after the posts.
        AppRun.succeed(cb -> DataProvider.UserWS.addFriend(new UserFriendWSParams(readerId), cb));
        for (int i = 1; i <= 20; i++) {
            post("duty " + i, MATHS, 3);
        }
        // The 21st post, boosted and with a picture, is the newest and so the first card.
        int last = post("last duty", Duty.DUTY_TYPE_BOOSTED, MATHS, 3, AppRun.picture("duty"));
        PreferenceHelper.setAccessToken(reader);
        AppRun.succeed(cb -> DataProvider.UserWS.addFriend(new UserFriendWSParams(authorId), cb));
        AppRun.succeed(cb -> DataProvider.DutyWS.favorite(last, cb));
        AllDutiesFlowFragment fragment = (AllDutiesFlowFragment) main.getSupportFragmentManager().findFragmentByTag(AllDutiesFlowFragment.TAG);
        // The fragment was created before the data changed, so it must reload.
        fragment.onRefresh();
        // 20 cards per page: the 21st duty comes only when scrolling reaches position 19.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(View.GONE, empty.getVisibility());
        View card = first(list);
        // The title shows with a capital first letter.
        assertEquals("Last duty", text(card, R.id.dutyTitle));
        assertEquals("About last duty", text(card, R.id.dutyDescription));
        assertEquals("0", text(card, R.id.dutyNbComments));
        assertEquals("GCSE MATHS", text(card, R.id.studyLevel) + " " + text(card, R.id.subject));
        assertTrue(text(card, R.id.authorName).contains("author"));
        // The author name carries a left drawable.
        assertNotNull(((TextView) card.findViewById(R.id.authorName)).getCompoundDrawables()[0]);
        // Visible because the reader favourited this duty.
        assertEquals(View.VISIBLE, card.findViewById(R.id.dutyFav).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.dutyBoostBadge).getVisibility());
        ImageView image = (ImageView) card.findViewById(R.id.dutyImage);
        AppRun.waitUntil(() -> image.getDrawable() instanceof TransitionDrawable); // Glide's cross-fade to the loaded image

        list.scrollToPosition(19);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 21);

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // No active network makes the refresh fail into the no-internet panel; the saved info is
        // put back before the retry.
        shadowOf(network).setActiveNetworkInfo(null);
        fragment.onRefresh();
        View panel = main.findViewById(R.id.noInternetLayout);
        AppRun.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        shadowOf(network).setActiveNetworkInfo(connected);
        main.findViewById(R.id.refreshNoInternet).performClick();
        // The retry button reloads from the first page, so 20 cards again.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 20 && list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void searchByTitleSignedInAndSignInPromptSignedOut() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("author");
        post("Fractions", MATHS, 3);
        post("Poems", ENGLISH, 3);
        String token = PreferenceHelper.getAccessToken();

        // Signed out, the search icon shows the sign-in prompt dialog instead of searching.
        PreferenceHelper.clearAccessToken();
        MainActivity out = (MainActivity) AppRun.launch();
        openSearch(out);
        assertNotNull(out.getSupportFragmentManager().findFragmentByTag(HeaderDialog.TAG));

        PreferenceHelper.setAccessToken(token);
        MainActivity main = (MainActivity) AppRun.launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // "fract" matches "Fractions" despite the case, and submitting shows the filter item.
        openSearch(main).setQuery("fract", true);
        assertTrue(menu(main).findItem(R.id.filterMenu).isVisible());
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Fractions", text(first(list), R.id.dutyTitle));
    }

    @Test
    public void filterByLevelSubjectAndNearlyExpiredWithRemovableChips() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("author");
        // Due in 1 or 3 days, so only the 1-day duties count as nearly expired.
        post("Algebra soon", MATHS, 1);
        post("Algebra later", MATHS, 3);
        post("Poems soon", ENGLISH, 1);
        MainActivity main = (MainActivity) AppRun.launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 3);

        openSearch(main);
        menu(main).performIdentifierAction(R.id.filterMenu, 0);
        // The filters screen is asked for with a result; its intent starts it twice below.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Offline, the filters' loading ends; they load on the next opening.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Offline, the filters' progress bar still ends; the second start, online, loads the
        // levels.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        FiltersActivity offline = (FiltersActivity) AppRun.start(request);
        AppRun.waitUntil(() -> offline.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        FiltersActivity filters = (FiltersActivity) AppRun.start(request);
        ExpandableListView levels = (ExpandableListView) filters.findViewById(R.id.expandableListView);
        AppRun.waitUntil(() -> levels.getExpandableListAdapter().getGroupCount() == 5);
        // Rows: the header, Year 7, Year 8, Year 9, GCSE; once GCSE is open, its "all" row then Maths.
        for (int row : new int[]{4, 6}) {
            // getChildAt counts from the first visible row, so the list position is offset by it.
            levels.performItemClick(levels.getChildAt(row - levels.getFirstVisiblePosition()), row, 0);
            AppRun.idle();
        }
        filters.findViewById(R.id.nearlyExpired).performClick();
        filters.onBackPressed();
        // Only the result code is sent back; the main screen rebuilds its filters without data.
        shadowOf(main).receiveResult(request, shadowOf(filters).getResultCode(), null);

        // GCSE, maths and nearly expired leave only "Algebra soon".
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Algebra soon", text(first(list), R.id.dutyTitle));
        RecyclerView chips = (RecyclerView) main.findViewById(R.id.filtersRecyclerView);
        AppRun.idle();
        assertEquals("Ending soon", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("GCSE - Maths", ((TextView) chips.getChildAt(1)).getText().toString());
        // Tapping a chip removes that filter: two chips, then one, then none.
        chips.getChildAt(1).performClick();
        assertEquals(1, chips.getAdapter().getItemCount());
        chips.getChildAt(0).performClick();
        assertEquals(0, chips.getAdapter().getItemCount());
    }

    @Test
    public void activityTabListsMyDutiesMyResponsesAndMyFavourites() throws Exception {
        AppRun.pointAppAtBackend();
        // The tutorial is marked done; the launch's first request for a result is read and
        // dropped, so the next reads see only the sign-up and sign-in requests.
        PreferenceHelper.setTutorialDone();
        MainActivity out = (MainActivity) AppRun.launch();
        shadowOf(out).getNextStartedActivityForResult();
        showTab(out, R.id.menu_activity);
        out.findViewById(R.id.signUpBtn).performClick();
        // The sign-up button asks for the sign-in screen with the sign-up flag.
        assertTrue(shadowOf(out).getNextStartedActivityForResult().intent.getBooleanExtra("START_WITH_SIGN_UP_EXTRA", false));
        out.findViewById(R.id.signInBtn).performClick();
        // The default of true makes a missing extra fail.
        assertFalse(shadowOf(out).getNextStartedActivityForResult().intent.getBooleanExtra("CLOSE_APP_ON_BACK", true));
        // Leaves the activity tab before signing in, as showTab requires.
        showTab(out, R.id.menu_duties);

        AppRun.signIn("other");
        int answered = post("Answered", MATHS, 3);
        int liked = post("Liked", MATHS, 3);
        AppRun.signIn("me");
        post("Mine", MATHS, 3);
        // "me" answers the other's first duty through the app's response upload and favourites the
        // second, so each list below holds one duty.
        AppRun.upload(new ResponseUpload(ResponseUpload.addArgumentsToIntent(new Intent(), answered, "Answered",
                new ResponseWSParams("x = 2", new ArrayList<Image>()), new ArrayList<Uri>())));
        AppRun.succeed(cb -> DataProvider.DutyWS.favorite(liked, cb));

        MainActivity main = (MainActivity) AppRun.launch();
        ViewPager pager = showTab(main, R.id.menu_activity);
        // Pages 0, 1 and 2: my duties, my responses, my favourites.
        String[] expected = {"Mine", "Answered", "Liked"};
        for (int page = 0; page < 3; page++) {
            RecyclerView list = page(pager, page);
            AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 1);
            assertEquals(expected[page], text(first(list), R.id.dutyTitle));
        }
        showTab(main, R.id.menu_duties);
    }

    @Test
    public void openingADutyFromAListStartsItsDetailAndAnOkResultReloadsTheLists() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("author");
        post("Older", MATHS, 3);
        int newest = post("Newest", MATHS, 3);
        AppRun.signIn("reader");
        MainActivity main = (MainActivity) AppRun.launch();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);

        // Newest first, so the first card is "Newest".
        ShadowActivity.IntentForResult open = open(main, list, newest);
        AppRun.succeed(cb -> DataProvider.DutyWS.favorite(newest, cb));
        // An OK result makes the main screen reload, which shows the favourite set on the server
        // meanwhile.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        AppRun.waitUntil(() -> first(list) != null && first(list).findViewById(R.id.dutyFav).getVisibility() == View.VISIBLE);

        ViewPager pager = showTab(main, R.id.menu_activity);
        RecyclerView favourites = page(pager, 2);
        AppRun.waitUntil(() -> favourites.getAdapter().getItemCount() == 1);
        open = open(main, favourites, newest);
        AppRun.succeed(cb -> DataProvider.DutyWS.unFavorite(newest, cb));
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        // The reload after the OK result replaces the favourites page's fragment; the new list is
        // empty after the unfavourite.
        AppRun.waitUntil(() -> page(pager, 2) != favourites && page(pager, 2).getAdapter().getItemCount() == 0);
        showTab(main, R.id.menu_duties);
    }

    @Test
    public void anUploadsEndAndBackFromTheStoreReloadTheDutiesFromTheFirstPage() throws Exception {
        AppRun.pointAppAtBackend();
        AppRun.signIn("author");
        Duty first = AppRun.newDuty("First", MATHS, 3);
        // The id from the first post makes the second post of the same duty an update.
        first.id = AppRun.post(first).id;
        MainActivity main = (MainActivity) AppRun.launch();
        AppRun.waitUntil(() -> list(main).getAdapter().getItemCount() == 1);
        // Scrolled off the top, so the reload must come back to the first page.
        list(main).scrollBy(0, 1);

        first.title = "First again";
        AppRun.post(first);
        post("Second", MATHS, 3);
        // An upload's end broadcast reloads from the first page: the new duty first, the updated
        // one second.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(UploadService.UPLOAD_DUTY_COMPLETED));
        AppRun.waitUntil(() -> list(main).getAdapter().getItemCount() == 2);
        assertEquals("Second", text(first(list(main)), R.id.dutyTitle));
        list(main).scrollToPosition(1);
        AppRun.idle();
        assertEquals("First again", text(list(main).getLayoutManager().findViewByPosition(1), R.id.dutyTitle));

        // Opening the store and coming back also reloads the list.
        main.findViewById(R.id.menuGem).performClick();
        AppRun.idle();
        main.onBackPressed();
        AppRun.waitUntil(() -> list(main).getAdapter().getItemCount() == 2);
    }

    // ---------------------------------------------------------------- helpers


    private static int myId() {
        // The signed-in user's id, fetched by blocking on the profile call.
        return DataProvider.UserWS.getUserProfile().toBlocking().single().user.id;
    }

    private static int post(String title, int subject, int days) {
        // A normal duty without a picture.
        return post(title, Duty.DUTY_TYPE_NORMAL, subject, days, null);
    }

    /** Posts a GCSE duty through the app's own upload (DutyUpload), due in the given days. */
    private static int post(String title, int type, int subject, int days, Uri image) {
        Duty duty = AppRun.newDuty(title, subject, days);
        duty.type = type;
        if (image != null) {
            // The picture goes through the duty's image list and is sent with the upload.
            duty.images.add(new Image(image));
        }
        return AppRun.post(duty).id;
    }

    /** Taps the list's first card, which must be this duty: the detail screen is asked for (request 5) with it. */
    private static ShadowActivity.IntentForResult open(MainActivity main, RecyclerView list, int dutyId) {
        first(list).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // The detail screen is asked for under the main screen's duty-changed code, and gets the
        // tapped duty.
        assertEquals(MainActivity.CODE_DUTY_CHANGED, open.requestCode);
        assertEquals(dutyId, ((Duty) open.intent.getParcelableExtra("EXTRA_Duty")).id);
        return open;
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the toolbar's search icon. */
    private static SearchView openSearch(MainActivity main) {
        AppRun.idle();
        // The collapsed search view's own search button opens it.
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(main).findItem(R.id.searchMenu));
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        AppRun.idle();
        return search;
    }

    /**
     * The activity tab's page count follows the sign-in state: a test leaves that tab before the
     * state changes (the next test starts signed out), or a late layout of its pager fails.
     */
    private static ViewPager showTab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(item);
        AppRun.idle();
        return (ViewPager) main.findViewById(R.id.viewpager);
    }

    /** Shows a page of the activity tab and returns its list. */
    private static RecyclerView page(ViewPager pager, int page) {
        // Without the smooth scroll, the page is set at once.
        pager.setCurrentItem(page, false);
        AppRun.idle();
        // instantiateItem returns the fragment already held for that page, whose view is null
        // until it is created.
        View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
        return view == null ? null : (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    private static RecyclerView list(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.recyclerView);
    }

    private static View first(RecyclerView list) {
        // The card at position 0 if laid out, otherwise null.
        return list.getLayoutManager().findViewByPosition(0);
    }
}
