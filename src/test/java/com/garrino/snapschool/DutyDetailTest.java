package com.garrino.snapschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.upload.DutyUpload;
import com.garrino.snapschool.data.upload.ImageUpload;
import com.garrino.snapschool.data.upload.ProgressUploadListener;
import com.garrino.snapschool.data.upload.ResponseUpload;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.mainScreen.dutyFlows.pagerFragments.MyResponsesFlowFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the duty detail screen, opened from the main list, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DutyDetailTest {

    private int dutyId;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppRun.pointAppAtBackend();
    }

    @Test
    public void readsTheDutyWithItsImagesSpotsAndResponses() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        RecyclerView list = list(detail);
        View header = item(list, 0);
        Duty duty = stored().convertToDuty();
        assertEquals("Please help with Fractions", text(header, R.id.description));
        assertEquals(duty.subject.label, text(header, R.id.subject));
        assertEquals(duty.getStudyLevel(), text(header, R.id.studyLevel));
        assertEquals("Due " + DateFormat.format("dd/MM", duty.expirationDate * 1000L), text(header, R.id.dueDate));
        assertEquals("1 answer", text(header, R.id.answersCount));
        assertEquals("the first fraction", text(header, R.id.spotDescription));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.dutyImagePager);
        assertEquals(1, pager.getAdapter().getCount());
        ImageView picture = (ImageView) pager.findViewById(R.id.spotsImage);
        AppRun.waitUntil(() -> picture.getDrawable() != null);

        TextView answer = (TextView) item(list, 1).findViewById(R.id.text);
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
        AppRun.waitUntil(() -> stored().favorite);
        // Back in the list, which reloads on RESULT_OK and marks the card.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(main).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        AppRun.waitUntil(() -> main.findViewById(R.id.dutyFav) != null && main.findViewById(R.id.dutyFav).isShown());

        favorite.performClick();
        AppRun.waitUntil(() -> !stored().favorite);
    }

    @Test
    public void votesOnTheDutyAndOnAResponse() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        RecyclerView list = list(detail);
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
        item(list, 0).findViewById(R.id.report).performClick();
        chooseInSheet(R.id.reportSpam);
        AppRun.waitUntil(() -> AppRun.visibleTexts(detail).contains(detail.getString(R.string.detail_report_sent)));
        // The first message goes away before the second report.
        shadowOf(detail.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        AppRun.waitUntil(() -> detail.findViewById(R.id.snackbar_text) == null);
        item(list, 1).findViewById(R.id.report).performClick();
        chooseInSheet(R.id.reportInappropriate);
        AppRun.waitUntil(() -> AppRun.visibleTexts(detail).contains(detail.getString(R.string.detail_report_sent)));
    }

    @Test
    public void theAuthorBoostsEditsAndDeletesHisPendingDuty() throws Exception {
        AppRun.signIn("alice");
        dutyId = post(newDuty("Fractions"));
        DutyDetailActivity detail = openFromList();
        RecyclerView list = list(detail);
        item(list, 0).findViewById(R.id.boost).performClick();
        AppRun.waitUntil(() -> stored().type == Duty.DUTY_TYPE_BOOSTED);
        AppRun.waitUntil(() -> item(list, 0).findViewById(R.id.boostBadge).getVisibility() == View.VISIBLE);

        item(list, 0).findViewById(R.id.editDuty).performClick();
        Activity edition = AppRun.next(detail);
        assertTrue(edition instanceof DutyEditionActivity);
        assertTrue(AppRun.visibleTexts(edition).contains("Fractions"));

        detail.findViewById(R.id.deleteDuty).performClick();
        AppRun.waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, stored().status);
    }

    @Test
    public void theAuthorPicksTheBestAnswer() throws Exception {
        AppRun.signIn("alice");
        String alice = PreferenceHelper.getAccessToken();
        dutyId = post(newDuty("Fractions"));
        AppRun.signIn("bob");
        answer("Half of it");
        PreferenceHelper.setAccessToken(alice);
        RecyclerView list = list(openFromList());
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        item(list, 1).findViewById(R.id.bestAnswer).performClick();
        AppRun.waitUntil(() -> stored().status == 1);
        AppRun.waitUntil(() -> item(list, 0).findViewById(R.id.endedBadge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, item(list, 1).findViewById(R.id.bestAnswer).getVisibility());
    }

    @Test
    public void answersWithTextAndAPhotoThroughTheUploadService() throws Exception {
        AppRun.signIn("bob");
        dutyId = post(newDuty("Fractions"));
        AppRun.signIn("alice");
        DutyDetailActivity detail = openFromList();
        main.findViewById(R.id.menu_activity).performClick();
        AppRun.idle();
        View myResponses = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getChildFragmentManager()
                .getFragments().stream().filter(f -> f instanceof MyResponsesFlowFragment).findFirst().get().getView();
        // Its first load has found nothing.
        AppRun.waitUntil(() -> text(myResponses, R.id.empty_message).equals(main.getString(R.string.emptyMessageAnswers)));

        ((EditText) detail.findViewById(R.id.responseText)).setText("Three quarters");
        RecyclerView pictures = (RecyclerView) detail.findViewById(R.id.responseImageList);
        pictures.getChildAt(0).performClick();
        chooseInSheet(R.id.byGallery);
        Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture("c")));
        AppRun.idle();
        assertEquals(2, pictures.getAdapter().getItemCount());
        detail.findViewById(R.id.sendResponse).performClick();

        Intent upload = shadowOf(detail).getNextStartedService();
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        AppRun.waitUntil(() -> list(detail).getAdapter().getItemCount() == 2);
        TextView answer = (TextView) item(list(detail), 1).findViewById(R.id.text);
        assertTrue(answer.getText().toString().startsWith("Three quarters"));
        assertEquals(1, spans(answer, ClickableSpan.class).length);
        AppRun.waitUntil(() -> ((RecyclerView) myResponses.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void aResponseImageOpensFullScreen() throws Exception {
        DutyDetailActivity detail = othersDutyWithAnAnswer();
        TextView answer = (TextView) item(list(detail), 1).findViewById(R.id.text);
        spans(answer, ClickableSpan.class)[0].onClick(answer);
        Activity media = AppRun.next(detail);
        assertTrue(media instanceof SingleMediaActivity);
        ImageView picture = (ImageView) media.findViewById(R.id.spotsImage);
        AppRun.waitUntil(() -> picture.getDrawable() != null);
    }

    // ------------------------------------------------------------------ helpers

    /** Bob's duty with an image and a spot, answered by Carol with a text and a picture, opened by Alice. */
    private DutyDetailActivity othersDutyWithAnAnswer() throws Exception {
        AppRun.signIn("bob");
        Duty duty = newDuty("Fractions");
        duty.images.add(new Image(0, picture("a"), Collections.singletonList(new Spot(1, "the first fraction", 0f, 0f))));
        dutyId = post(duty);
        AppRun.signIn("carol");
        answer("Half of it");
        AppRun.signIn("alice");
        DutyDetailActivity detail = openFromList();
        AppRun.waitUntil(() -> list(detail).getAdapter().getItemCount() == 2);
        return detail;
    }

    /** Opens the only duty, "Fractions", from the main list. */
    private DutyDetailActivity openFromList() {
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
        list.scrollToPosition(position);
        AppRun.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static <T> T[] spans(TextView view, Class<T> type) {
        return ((Spanned) view.getText()).getSpans(0, view.getText().length(), type);
    }

    /** Clicks the item of the bottom sheet on screen (LIBRARIES.md §4). */
    private static void chooseInSheet(int itemId) {
        AppRun.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = (AdapterView<?>) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object entry = grid.getAdapter().getItem(i);
            if (entry instanceof MenuItem && ((MenuItem) entry).getItemId() == itemId) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no such item in the sheet");
    }

    private static Duty newDuty(String title) {
        Duty duty = new Duty();
        duty.title = title;
        duty.excerciceName = "Ex 1";
        duty.description = "Please help with " + title;
        duty.expirationDate = System.currentTimeMillis() / 1000 + 86400;
        duty.subject.id = 20;
        duty.studyLevel.primary.id = 13;
        return duty;
    }

    private DutyItemWSResponse stored() {
        return DataProvider.DutyResponseWS.getDuty(dutyId).toBlocking().single().exam;
    }

    private List<DutyResponseV2> responses() {
        final List<List<DutyResponseV2>> found = new ArrayList<>();
        DataProvider.DutyResponseWS.listAllResponse(dutyId, new Callback<DutyResponseWSResponse>() {
            public void success(DutyResponseWSResponse r, Response raw) {
                found.add(r.response);
            }

            public void failure(RetrofitError error) {
                throw error;
            }
        });
        AppRun.waitUntil(() -> !found.isEmpty());
        return found.get(0);
    }

    private static int post(Duty duty) {
        return upload(new DutyUpload(DutyUpload.addArgumentsToIntent(new Intent(), duty))).exam.id;
    }

    private void answer(String text) throws Exception {
        Uri picture = picture("b");
        upload(new ResponseUpload(ResponseUpload.addArgumentsToIntent(new Intent(), dutyId, "Fractions",
                new ResponseWSParams(text, Collections.singletonList(new Image(picture))), new ArrayList<>(Collections.singletonList(picture)))));
    }

    private static PostDutyOrResponseWSResponse upload(ImageUpload upload) {
        PostDutyOrResponseWSResponse posted = upload.doUpload(RuntimeEnvironment.getApplication(), new ProgressUploadListener() {
            public void transferred(long bytes) {
            }

            public void setImageTotalSize(long length) {
            }
        });
        assertEquals("success", posted.status);
        return posted;
    }

    private static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
