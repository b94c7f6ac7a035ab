/*
 * Drives the duty detail screen the way a user reaches it. A duty is posted, and sometimes
 * answered, through the app's own uploads under several accounts. The app is then launched as
 * another account, and the duty is opened from the main list. Each test clicks the screen's
 * controls and runs the main looper until both the server's state, read back through DataProvider,
 * and the shown views reflect the action. The helpers set dutyId and main, and later steps read
 * them, so a duty must be posted before openFromList, which needs "Fractions" in the list.
 */
package com.garrino.snapschool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrino.snapschool.activities.DutyDetailActivity;
import com.garrino.snapschool.activities.DutyEditionActivity;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.activities.SingleMediaActivity;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyResponseV2;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.data.model.ws.params.ResponseWSParams;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyResponseWSResponse;
import com.garrino.snapschool.data.upload.ResponseUpload;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments.MyResponsesFlowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.garrino.snapschool.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the duty detail screen, opened from the main list, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DutyDetailTest {

    /**
     * Id of the duty under test, taken from the post answer; stored, responses and answer all read
     * it, so it must be set before they run.
     */
    private int dutyId;
    /**
     * Main activity opened by openFromList, kept so that tests can hand the detail screen's result
     * back to it or use its other tabs.
     */
    private MainActivity main;

    /**
     * A backend restarted with empty data leaves the test's own duty as the only card, which
     * openFromList relies on when it clicks the first one.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.pointAppAtBackend();
    }

    @Test
    public void readsTheDutyWithItsImagesSpotsAndResponses() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        RecyclerView list = list(detail);
        View header = item(list, 0);
        // Expected subject label, study level and due date are taken from the duty as the server
        // stored it rather than written out.
        Duty duty = stored().convertToDuty();
        assertEquals("About Fractions", text(header, R.id.description));
        assertEquals(duty.subject.label, text(header, R.id.subject));
        assertEquals(duty.getStudyLevel(), text(header, R.id.studyLevel));
        // expirationDate is in seconds (newDuty divides the current milliseconds by 1000), so it
        // is multiplied by 1000 before formatting; one day less a minute from now.
        assertEquals("Due " + DateFormat.format("dd/MM", duty.expirationDate * 1000L), text(header, R.id.dueDate));
        assertEquals("1 answer", text(header, R.id.answersCount));
        assertEquals("the first fraction", text(header, R.id.spotDescription));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.dutyImagePager);
        assertEquals(1, pager.getAdapter().getCount());
        ImageView picture = (ImageView) pager.findViewById(R.id.spotsImage);
        AppRun.waitUntil(() -> picture.getDrawable() != null);

        // Position 0 is the duty header, so Carol's response is at position 1.
        TextView answer = (TextView) item(list, 1).findViewById(R.id.text);
        // The response's picture is shown in the same text view after its text, so only the start
        // is compared.
        assertTrue(answer.getText().toString().startsWith("Half of it"));
        assertEquals(detail.getString(R.string.authorBy, "carol"), text(item(list, 1), R.id.authorName));
        // The placeholder, then the picture loaded from the server.
        AppRun.waitUntil(() -> spans(answer, ImageSpan.class).length == 2);
    }

    @Test
    public void favouritesAndUnfavouritesTheDuty() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        CheckBox favorite = (CheckBox) detail.findViewById(R.id.favoriteDuty);
        favorite.performClick();
        // The favourite call runs in the background, so the test polls the server's flag instead
        // of checking at once.
        AppRun.waitUntil(() -> stored().favorite);
        // Back in the list, which reloads on RESULT_OK and marks the card.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Robolectric does not return to the list by itself, so the detail screen's intent and
        // RESULT_OK are delivered to main as on going back.
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitUntil(() -> main.findViewById(R.id.dutyFav) != null && main.findViewById(R.id.dutyFav).isShown());

        // A second click on the same checkbox must clear the flag on the server.
        favorite.performClick();
        AppRun.waitUntil(() -> !stored().favorite);
    }

    @Test
    public void votesOnTheDutyAndOnAResponse() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        RecyclerView list = list(detail);
        // Up-vote on the header votes for the duty, and down-vote on item 1 votes for Carol's
        // response; the rankings then read "1" and "-1".
        item(list, 0).findViewById(R.id.upVote).performClick();
        AppRun.waitUntil(() -> stored().nbrLike == 1);
        item(list, 1).findViewById(R.id.downVote).performClick();
        AppRun.waitUntil(() -> responses().get(0).nbrDislike == 1);
        AppRun.waitUntil(() -> "1".equals(text(item(list, 0), R.id.ranking)) && "-1".equals(text(item(list, 1), R.id.ranking)));
    }

    @Test
    public void reportsTheDutyAndAResponse() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        RecyclerView list = list(detail);
        // Report opens a bottom sheet; chooseInSheet clicks its entry by menu id.
        item(list, 0).findViewById(R.id.report).performClick();
        AppRun.chooseInSheet(R.id.reportSpam);
        AppRun.waitUntil(() -> AppRun.visibleTexts(detail).contains(detail.getString(R.string.detail_report_sent)));
        // The first message goes away before the second report.
        shadowOf(detail.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        AppRun.waitUntil(() -> detail.findViewById(R.id.snackbar_text) == null);
        item(list, 1).findViewById(R.id.report).performClick();
        AppRun.chooseInSheet(R.id.reportInappropriate);
        AppRun.waitUntil(() -> AppRun.visibleTexts(detail).contains(detail.getString(R.string.detail_report_sent)));
    }

    @Test
    public void theAuthorBoostsEditsAndDeletesHisPendingDuty() throws Exception {
        AppRun.signIn("alice");
        // Alice posts the duty and opens it herself, so the screen shows the author's controls.
        dutyId = AppRun.post(AppRun.newDuty("Fractions", 20, 1)).exam.id;
        DutyDetailActivity detail = openFromList();
        RecyclerView list = list(detail);
        item(list, 0).findViewById(R.id.boost).performClick();
        AppRun.waitUntil(() -> stored().type == Duty.DUTY_TYPE_BOOSTED);
        AppRun.waitUntil(() -> item(list, 0).findViewById(R.id.boostBadge).getVisibility() == View.VISIBLE);

        item(list, 0).findViewById(R.id.editDuty).performClick();
        // The edit click only starts an intent; next starts the activity, which must show the
        // duty's title.
        Activity edition = AppRun.next(detail);
        assertTrue(edition instanceof DutyEditionActivity);
        assertTrue(AppRun.visibleTexts(edition).contains("Fractions"));

        detail.findViewById(R.id.deleteDuty).performClick();
        AppRun.waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The deleted duty can still be read from the server, now with status 2.
        assertEquals(2, stored().status);
    }

    @Test
    public void theAuthorPicksTheBestAnswer() throws Exception {
        AppRun.signIn("alice");
        // Signing in as bob replaces the stored token, so alice's token is kept and put back
        // before she opens her own duty as its author.
        String alice = PreferenceHelper.getAccessToken();
        dutyId = AppRun.post(AppRun.newDuty("Fractions", 20, 1)).exam.id;
        AppRun.signIn("bob");
        answer("Half of it");
        PreferenceHelper.setAccessToken(alice);
        RecyclerView list = list(openFromList());
        // The list must hold both the header and bob's response before the response can be picked.
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        item(list, 1).findViewById(R.id.bestAnswer).performClick();
        // Picking the best answer must set the stored status to 1 and show the ended badge on the
        // header.
        AppRun.waitUntil(() -> stored().status == 1);
        AppRun.waitUntil(() -> item(list, 0).findViewById(R.id.endedBadge).getVisibility() == View.VISIBLE);
        // The responses are reloaded after the duty, and bound again against it.
        AppRun.waitUntil(() -> item(list, 1).findViewById(R.id.bestAnswer).getVisibility() == View.GONE);
    }

    @Test
    public void answersWithTextAndAPhotoThroughTheUploadService() throws Exception {
        AppRun.signIn("bob");
        dutyId = AppRun.post(AppRun.newDuty("Fractions", 20, 1)).exam.id;
        AppRun.signIn("alice");
        DutyDetailActivity detail = openFromList();
        // Opens the activity tab, whose responses list is found among the child fragments of the
        // container's fragment; waiting first for its empty message means the later count of 1
        // proves that it reloaded.
        main.findViewById(R.id.menu_activity).performClick();
        AppRun.idle();
        View myResponses = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof MyResponsesFlowFragment).findFirst().get().getView();
        // Its first load has found nothing.
        AppRun.waitUntil(() -> text(myResponses, R.id.empty_message).equals(main.getString(R.string.emptyMessageAnswers)));

        ((EditText) detail.findViewById(R.id.responseText)).setText("Three quarters");
        RecyclerView pictures = (RecyclerView) detail.findViewById(R.id.responseImageList);
        // The picture list holds one cell before any picture is chosen, and the gallery result
        // adds a second one.
        pictures.getChildAt(0).performClick();
        AppRun.chooseInSheet(R.id.byGallery);
        // The gallery was started for a result; the test answers it with a small PNG from the
        // cache as the picked image.
        Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(AppRun.picture("c")));
        AppRun.idle();
        assertEquals(2, pictures.getAdapter().getItemCount());
        detail.findViewById(R.id.sendResponse).performClick();

        // Sending only starts UploadService, and Robolectric does not run it, so the test builds
        // the service with that intent and calls startCommand itself.
        Intent upload = shadowOf(detail).getNextStartedService();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        AppRun.waitUntil(() -> list(detail).getAdapter().getItemCount() == 2);
        TextView answer = (TextView) item(list(detail), 1).findViewById(R.id.text);
        assertTrue(answer.getText().toString().startsWith("Three quarters"));
        // One ClickableSpan for the one attached picture.
        assertEquals(1, spans(answer, ClickableSpan.class).length);
        AppRun.waitUntil(() -> ((RecyclerView) myResponses.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void aResponseImageOpensFullScreen() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        TextView answer = (TextView) item(list(detail), 1).findViewById(R.id.text);
        // Clicks the picture's span directly, as a tap on the image would, which must start
        // SingleMediaActivity.
        spans(answer, ClickableSpan.class)[0].onClick(answer);
        Activity media = AppRun.next(detail);
        assertTrue(media instanceof SingleMediaActivity);
        ImageView picture = (ImageView) media.findViewById(R.id.spotsImage);
        AppRun.waitUntil(() -> picture.getDrawable() != null);
    }

    // ------------------------------------------------------------------ helpers

    /** Bob's duty with an image and a spot, answered by Carol with a text and a picture, opened by Alice. */
    private DutyDetailActivity othersDutyWithAnAnswer() throws Exception {
        // Each signIn replaces the stored token, so bob posts, carol answers and alice, neither
        // author nor responder, opens the duty.
        AppRun.signIn("bob");
        Duty duty = AppRun.newDuty("Fractions", 20, 1);
        duty.images.add(new Image(0, AppRun.picture("a"), Collections.singletonList(new Spot(1, "the first fraction", 0f, 0f))));
        dutyId = AppRun.post(duty).exam.id;
        AppRun.signIn("carol");
        answer("Half of it");
        AppRun.signIn("alice");
        DutyDetailActivity detail = openFromList();
        // Waits until the header and Carol's response are both in the list, so tests can read item
        // 1 at once.
        AppRun.waitUntil(() -> list(detail).getAdapter().getItemCount() == 2);
        return detail;
    }

    /** Opens the only duty, "Fractions", from the main list. */
    private DutyDetailActivity openFromList() {
        // launch follows the launcher's hand-offs to the main screen; the duty's title must be
        // visible before the first card is clicked.
        main = (MainActivity) AppRun.launch();
        AppRun.waitUntil(() -> AppRun.visibleTexts(main).contains("Fractions"));
        ((RecyclerView) main.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        return (DutyDetailActivity) AppRun.next(main);
    }

    private static RecyclerView list(Activity detail) {
        return (RecyclerView) detail.findViewById(R.id.responseList);
    }

    /** The item's view, scrolled into sight as the user would. */
    private static View item(RecyclerView list, int position) {
        // Scrolling and then idling lays the item out; findViewHolderForAdapterPosition returns
        // null for an item that is not laid out, and reading itemView would then throw.
        list.scrollToPosition(position);
        AppRun.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T> T[] spans(TextView view, Class<T> type) {
        // The cast needs the text to be Spanned; spans are collected over the whole text.
        return ((Spanned) view.getText()).getSpans(0, view.getText().length(), type);
    }

    private DutyItemWSResponse stored() {
        // Reads the duty from the server again on each call, so waitUntil conditions see each
        // change.
        return DataProvider.DutyResponseWS.getDuty(dutyId).toBlocking().single().exam;
    }

    private List<DutyResponseV2> responses() {
        return AppRun.<DutyResponseWSResponse>call(cb -> DataProvider.DutyResponseWS.listAllResponse(dutyId, cb)).response;
    }

    private void answer(String text) throws Exception {
        // Posts a response with the text and one picture as whichever user signed in last, through
        // ResponseUpload's doUpload, which asserts success.
        Uri picture = AppRun.picture("b");
        AppRun.upload(new ResponseUpload(ResponseUpload.addArgumentsToIntent(new Intent(), dutyId, "Fractions",
                new ResponseWSParams(text, Collections.singletonList(new Image(picture))), new ArrayList<>(Collections.singletonList(picture)))));
    }
}
