/*
 * Checks DataProvider's web-service calls end to end against the local backend that AppRun starts.
 * The tests check that the stored access token authorizes later calls and that a refused login
 * reaches the caller with a readable message. They also check that a duty posted with two images
 * keeps its spots in order, and that duty lists page by limit and offset. Each test starts from
 * the fresh backend set up before it and signs in its own account before making any call.
 */
package com.garrino.snapschool;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.utils.UiText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The rules the jobs rest on, through DataProvider against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * Runs before every test, so each one talks to a backend started with empty data; accounts and
     * duties from one test cannot change another's lists or counts.
     */
    @Before
    public void setUp() throws Exception {
        AppRun.pointAppAtBackend();
    }

    @Test
    public void theTokenFromLoginIsSentOnLaterCalls() {
        AppRun.signIn("alice");
        assertEquals("alice", DataProvider.UserWS.getUserProfile().toBlocking().single().user.login);

        // Once the saved token is cleared, the same profile call must fail, which shows that the
        // success just above depended on the token that signIn stored.
        PreferenceHelper.clearAccessToken();
        assertFalse(DataProvider.UserWS.getUserProfile().toBlocking().single().isSuccess());
    }

    @Test
    public void anErrorAnswerReachesTheCaller() {
        // signIn creates alice with AppRun.PASSWORD, so a login with "wrong" has to be refused.
        AppRun.signIn("alice");
        LoginWSResponse wrong = DataProvider.UserWS.loginUser(
                new UserWSParams.Builder().setLogin("alice").setPassword("wrong").build()).toBlocking().single();
        assertFalse(wrong.isSuccess());
        // The refused response must still turn into a non-empty message that can be shown to the
        // user.
        assertFalse(UiText.getErrorMessage(wrong).isEmpty());
    }

    @Test
    public void aDutyIsUploadedWithTwoImagesAndTheirSpots() throws Exception {
        AppRun.signIn("alice");
        Duty duty = AppRun.newDuty("Fractions", 20, 1);
        // The first image carries two spots, one with a negative coordinate (-0.2); the second
        // image carries none, so both a filled and an empty spot list are sent.
        duty.images.add(new Image(0, AppRun.picture("a"), Arrays.asList(new Spot(1, "first", 0.1f, -0.2f), new Spot(2, "second", 0f, 0f))));
        duty.images.add(new Image(0, AppRun.picture("b"), new ArrayList<Spot>()));

        // post runs DutyUpload's doUpload and asserts success, so a failed upload stops the test
        // here.
        PostDutyOrResponseWSResponse posted = AppRun.post(duty);

        // The duty is read back by the id in the post answer, so the checks below cover what the
        // server stored, not the local Duty object.
        DutyItemWSResponse stored = DataProvider.DutyResponseWS.getDuty(posted.exam.id).toBlocking().single().exam;
        assertEquals("Fractions", stored.title);
        assertEquals(2, stored.images.length);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(stored.images[0].spots.get(0).text, stored.images[0].spots.get(1).text));
        assertEquals(0, stored.images[1].spots.size());
        // The image without spots still gets a URL, so it was uploaded too.
        assertNotNull(stored.images[1].url);
    }

    @Test
    public void listsArePagedByLimitAndOffset() throws Exception {
        AppRun.signIn("alice");
        // With three duties, limit 2 at offset 0 returns two, and offset 2 skips those two and
        // leaves one.
        for (String title : new String[]{"one", "two", "three"}) {
            AppRun.post(AppRun.newDuty(title, 20, 1));
        }
        assertEquals(2, listAll(2, 0).size());
        assertEquals(1, listAll(2, 2).size());
    }

    /**
     * Wraps the callback-style list call in AppRun.call, which runs the main looper until the
     * answer arrives and throws on a failure; the page itself is the exam field.
     */
    private static List<DutyItemWSResponse> listAll(int limit, int offset) {
        return AppRun.<DutyListWSResponse>call(cb -> DataProvider.DutyWS.listAllDuties(limit, offset, cb)).exam;
    }
}
