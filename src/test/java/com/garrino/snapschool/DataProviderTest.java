package com.garrino.snapschool;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.Spot;
import com.garrino.snapschool.data.model.ws.params.UserWSParams;
import com.garrino.snapschool.data.model.ws.response.DutyItemWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyListWSResponse;
import com.garrino.snapschool.data.model.ws.response.LoginWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.upload.DutyUpload;
import com.garrino.snapschool.data.upload.ProgressUploadListener;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.ui.utils.UiText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * The rules the jobs rest on, through DataProvider against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Before
    public void setUp() throws Exception {
        AppRun.pointAppAtBackend();
    }

    @Test
    public void theTokenFromLoginIsSentOnLaterCalls() {
        AppRun.signIn("alice");
        assertEquals("alice", DataProvider.UserWS.getUserProfile().toBlocking().single().user.login);

        PreferenceHelper.clearAccessToken();
        assertFalse(DataProvider.UserWS.getUserProfile().toBlocking().single().isSuccess());
    }

    @Test
    public void anErrorAnswerReachesTheCaller() {
        AppRun.signIn("alice");
        LoginWSResponse wrong = DataProvider.UserWS.loginUser(
                new UserWSParams.Builder().setLogin("alice").setPassword("wrong").build()).toBlocking().single();
        assertFalse(wrong.isSuccess());
        assertFalse(UiText.getErrorMessage(wrong).isEmpty());
    }

    @Test
    public void aDutyIsUploadedWithTwoImagesAndTheirSpots() throws Exception {
        AppRun.signIn("alice");
        Duty duty = newDuty("Fractions");
        duty.images.add(new Image(0, picture("a"), Arrays.asList(new Spot(1, "first", 0.1f, -0.2f), new Spot(2, "second", 0f, 0f))));
        duty.images.add(new Image(0, picture("b"), new ArrayList<Spot>()));

        PostDutyOrResponseWSResponse posted = upload(duty);

        DutyItemWSResponse stored = DataProvider.DutyResponseWS.getDuty(posted.exam.id).toBlocking().single().exam;
        assertEquals("Fractions", stored.title);
        assertEquals(2, stored.images.length);
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(stored.images[0].spots.get(0).text, stored.images[0].spots.get(1).text));
        assertEquals(0, stored.images[1].spots.size());
        assertNotNull(stored.images[1].url);
    }

    @Test
    public void listsArePagedByLimitAndOffset() throws Exception {
        AppRun.signIn("alice");
        for (String title : new String[]{"one", "two", "three"}) {
            upload(newDuty(title));
        }
        assertEquals(2, listAll(2, 0).size());
        assertEquals(1, listAll(2, 2).size());
    }

    private static Duty newDuty(String title) {
        Duty duty = new Duty();
        duty.title = title;
        duty.excerciceName = "Ex 1";
        duty.description = "Please help";
        duty.expirationDate = System.currentTimeMillis() / 1000 + 86400;
        duty.subject.id = 20;
        duty.studyLevel.primary.id = 13;
        return duty;
    }

    private static PostDutyOrResponseWSResponse upload(Duty duty) {
        Intent intent = DutyUpload.addArgumentsToIntent(new Intent(), duty);
        PostDutyOrResponseWSResponse posted = new DutyUpload(intent).doUpload(RuntimeEnvironment.getApplication(), new ProgressUploadListener() {
            @Override
            public void transferred(long bytes) {
            }

            @Override
            public void setImageTotalSize(long length) {
            }
        });
        assertEquals("success", posted.status);
        return posted;
    }

    private static List<DutyItemWSResponse> listAll(int limit, int offset) {
        final List<List<DutyItemWSResponse>> page = new ArrayList<>();
        DataProvider.DutyWS.listAllDuties(limit, offset, new Callback<DutyListWSResponse>() {
            @Override
            public void success(DutyListWSResponse response, Response raw) {
                page.add(response.exam);
            }

            @Override
            public void failure(RetrofitError error) {
                throw error;
            }
        });
        AppRun.waitUntil(() -> !page.isEmpty());
        return page.get(0);
    }

    private static Uri picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
