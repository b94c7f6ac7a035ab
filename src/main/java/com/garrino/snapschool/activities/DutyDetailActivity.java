/*
 * Shows one duty with its responses, and sends the user's votes, reports, favourites, answers,
 * best-answer choice, boost and deletion to the ws. The duty from the intent is shown at once,
 * then loadDuty fetches it again and, once it arrives, loadResponses fetches the answers. Each
 * successful action reloads the duty or the responses, and most also set RESULT_OK so the opener
 * knows something changed. An answer is sent through UploadService, and the local broadcast it
 * sends on completion triggers the same reload. The favourite checkbox, the answer's picture strip
 * and the result callbacks share the duty field, which loadDuty replaces with every fresh copy.
 */
package com.garrino.snapschool.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.DataProvider;
import com.garrino.snapschool.data.model.Duty;
import com.garrino.snapschool.data.model.DutyStatus;
import com.garrino.snapschool.data.model.Image;
import com.garrino.snapschool.data.model.ws.params.DutyWSParams;
import com.garrino.snapschool.data.model.ws.params.ResponseWSParams;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyResponseWSResponse;
import com.garrino.snapschool.data.model.ws.response.DutyWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.upload.ResponseUpload;
import com.garrino.snapschool.modules.PreferenceHelper;
import com.garrino.snapschool.modules.UploadService;
import com.garrino.snapschool.ui.common.PictureRetriever;
import com.garrino.snapschool.ui.common.PictureRetrieverListener;
import com.garrino.snapschool.ui.dutyDetailScreen.ResponseAdapter;
import com.garrino.snapschool.ui.dutyEditionScreen.EditableImageRecyclerAdapter;
import com.garrino.snapschool.ui.dutyEditionScreen.ImagePagerAdapter;
import com.garrino.snapschool.ui.mainScreen.inAppScreen.InAppFragment;
import com.garrino.snapschool.ui.utils.JSONUtils;
import com.garrino.snapschool.ui.utils.UiText;
import com.garrino.snapschool.ui.widget.FavoriteOnClickListener;
import com.garrino.snapschool.utils.DutyImageUtilsKt;
import com.garrino.snapschool.utils.MultipartUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows a duty and its responses. The user favourites, votes, reports and answers here; on his
 * own pending duty he also picks the best answer, boosts, edits or deletes it. The result is
 * RESULT_OK once the duty has changed.
 */
public class DutyDetailActivity extends BaseActivity implements ResponseAdapter.ResponseListener,
        FavoriteOnClickListener.FavoriteCallback, PictureRetrieverListener {

    /**
     * Also written as a literal by the lists that open this screen.
     */
    private static final String EXTRA_DUTY = "EXTRA_Duty";

    /**
     * Report reasons sent to the ws, one per item of the report sheet.
     */
    private static final int REPORT_INAPPROPRIATE = 1;
    private static final int REPORT_SPAM = 2;

    /**
     * Starts as the intent's parcel and is replaced by each duty the ws returns; bindDuty and
     * every request read it.
     */
    private Duty duty;
    private ResponseAdapter adapter;
    private ViewPager imagePager;
    private CheckBox favorite;
    private View deleteButton;
    private EditText responseText;
    private EditableImageRecyclerAdapter responseImageAdapter;
    private PictureRetriever pictureRetriever;
    /**
     * Holds only the latest getDuty request, which onDestroy cancels.
     */
    private Subscription dutySubscription;
    // Counts the response listings asked for, so that a slower, older one never overwrites a newer.
    private int responsesRequest;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads happen only while the
     * screen exists.
     */
    private BroadcastReceiver responseUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The answer count and the list both change.
            loadDuty();
        }
    };

    public static Intent buildIntent(Context context, Duty duty) {
        return new Intent(context, DutyDetailActivity.class).putExtra(EXTRA_DUTY, duty);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty_detail);
        // Read from the intent on every creation; the duty is not saved with the instance state,
        // because loadDuty fetches it again.
        duty = getIntent().getParcelableExtra(EXTRA_DUTY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imagePager = (ViewPager) findViewById(R.id.dutyImagePager);
        favorite = (CheckBox) findViewById(R.id.favoriteDuty);
        deleteButton = findViewById(R.id.deleteDuty);
        // The activity's own onClick dispatches this button and sendResponse by view id.
        deleteButton.setOnClickListener(this);

        adapter = new ResponseAdapter(duty, this, this);
        RecyclerView responseList = (RecyclerView) findViewById(R.id.responseList);
        responseList.setLayoutManager(new LinearLayoutManager(this));
        responseList.setAdapter(adapter);

        pictureRetriever = new PictureRetriever(this);
        // The strip starts empty and holds only the pictures of the answer being written;
        // sendResponse clears it after sending.
        responseImageAdapter = new EditableImageRecyclerAdapter(new ArrayList<Image>(), this, pictureRetriever, false);
        RecyclerView responseImageList = (RecyclerView) findViewById(R.id.responseImageList);
        responseImageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        responseImageList.setAdapter(responseImageAdapter);
        responseText = (EditText) findViewById(R.id.responseText);
        findViewById(R.id.sendResponse).setOnClickListener(this);

        // Binds the cached duty first so the screen is filled before the ws answers, then
        // refreshes it.
        bindDuty();
        loadDuty();
        LocalBroadcastManager.getInstance(this).registerReceiver(responseUploadReceiver, new IntentFilter(UploadService.UPLOAD_RESPONSE_COMPLETED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseUploadReceiver);
        if (dutySubscription != null) {
            dutySubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void bindDuty() {
        setTitle(duty.title);
        imagePager.setAdapter(new ImagePagerAdapter(this, duty.images));
        imagePager.setVisibility(duty.hasImages() ? View.VISIBLE : View.GONE);
        onFavoriteChanged(duty.favorite);
        // As for the best answer, the ws leaves the author out of the user's own duties.
        boolean mine = PreferenceHelper.userIsAuthenticated() && duty.author == null;
        // Deletion is offered only while the duty is still pending; any other status hides the
        // button.
        deleteButton.setVisibility(mine && duty.status == DutyStatus.PENDING.ordinal() ? View.VISIBLE : View.GONE);
        // The adapter gets the same duty, so the response rows are drawn against the latest
        // status.
        adapter.updateDuty(duty);
    }

    /**
     * Loads the duty again, then its responses, so they are bound against the fresh duty.
     */
    private void loadDuty() {
        dutySubscription = DataProvider.DutyResponseWS.getDuty(duty.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DutyWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed reload only logs: the screen keeps the last bound duty and the
                        // responses are not requested.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(DutyWSResponse dutyWSResponse) {
                        duty = dutyWSResponse.exam.convertToDuty();
                        bindDuty();
                        loadResponses();
                    }
                });
    }

    private void loadResponses() {
        // Each call takes the next number; a reply is used only if no later call has started.
        // Example: a vote reload (request 2) starts while the first listing (request 1) is still
        // in flight; when 1 answers, 1 != 2 and it is dropped.
        final int request = ++responsesRequest;
        DataProvider.DutyResponseWS.listAllResponse(duty.id, new Callback<DutyResponseWSResponse>() {
            @Override
            public void success(DutyResponseWSResponse dutyResponseWSResponse, Response response) {
                if (request != responsesRequest) {
                    return;
                }
                if (dutyResponseWSResponse.isSuccess()) {
                    adapter.updateData(dutyResponseWSResponse.response);
                } else {
                    showMessage(UiText.getErrorMessage(dutyResponseWSResponse));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Failures are not checked against the counter, so a stale failure can still show
                // its message.
                showError(error);
            }
        });
    }

    private void showError(RetrofitError error) {
        // Only an HTTP error carries the ws's message.
        if (error.getKind() == RetrofitError.Kind.HTTP) {
            // Network, conversion and other kinds show nothing; the body of an HTTP error is read
            // as a BaseWSResponse for its message.
            showMessage(UiText.getErrorMessage((BaseWSResponse) error.getBody()));
        }
    }

    private void showMessage(String message) {
        Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the ws's message when it refuses the action.
     */
    private abstract class ActionCallback implements Callback<BaseWSResponse> {
        /**
         * Runs only when the ws reports success; subclasses put the refresh or the navigation
         * here.
         */
        abstract void onSuccess();

        @Override
        public void success(BaseWSResponse baseWSResponse, Response response) {
            if (baseWSResponse.isSuccess()) {
                onSuccess();
            } else {
                showMessage(UiText.getErrorMessage(baseWSResponse));
            }
        }

        @Override
        public void failure(RetrofitError error) {
            showError(error);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteDuty:
                deleteDuty();
                break;
            case R.id.sendResponse:
                sendResponse();
                break;
            default:
                // Any other id goes to BaseActivity's handler.
                super.onClick(view);
                break;
        }
    }

    private void deleteDuty() {
        DataProvider.DutyWS.deleteDuty(duty.id, new ActionCallback() {
            @Override
            void onSuccess() {
                // The list that opened this screen gets RESULT_OK and can drop the deleted duty.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void sendResponse() {
        String text = responseText.getText().toString();
        List<Image> images = responseImageAdapter.getPictures();
        // Nothing is sent when both the text and the pictures are empty; text alone or pictures
        // alone are enough.
        if (text.isEmpty() && images.isEmpty()) {
            return;
        }
        ResponseWSParams params = new ResponseWSParams(text, images);
        // Only the pictures that still need uploading become Uris for the service.
        ArrayList<Uri> uris = new ArrayList<>(DutyImageUtilsKt.getImagesToUpload(images));
        startService(ResponseUpload.addArgumentsToIntent(new Intent(this, UploadService.class), duty.id, duty.title, params, uris));
        // The form is cleared as soon as the service starts, before the upload ends; the new
        // answer appears when the completion broadcast reloads the duty.
        responseText.setText(null);
        responseImageAdapter.clear();
        setResult(RESULT_OK);
    }

    /***************************************************************************
     * RESPONSE LISTENER
     ****************************************************************************/

    /**
     * type is 0 for the duty, 1 for a response.
     */
    @Override
    public void onReportClickListener(int type, int reportItemId, int id) {
        // Only the spam item maps to reason 2; every other item id is sent as inappropriate (1).
        TypedString body = JSONUtils.createBodyRequest("reason", reportItemId == R.id.reportSpam ? REPORT_SPAM : REPORT_INAPPROPRIATE);
        ActionCallback callback = new ActionCallback() {
            @Override
            void onSuccess() {
                showMessage(getString(R.string.detail_report_sent));
            }
        };
        // The same callback serves both targets; id is the duty's id when type is 0 and the
        // response's id otherwise.
        if (type == 0) {
            DataProvider.DutyWS.reportExam(id, body, callback);
        } else {
            DataProvider.DutyResponseWS.reportResponse(id, body, callback);
        }
    }

    @Override
    public void onBestAnswerClickListener(int itemId) {
        // Closing the duty with the chosen response changes its state, so on success the whole
        // duty is reloaded and bindDuty reapplies the status-based views.
        DataProvider.DutyWS.closeDuty(duty.id, JSONUtils.createBodyRequest("responseId", itemId), new ActionCallback() {
            @Override
            void onSuccess() {
                setResult(RESULT_OK);
                loadDuty();
            }
        });
    }

    @Override
    public void onBoostClickListener(View view) {
        // The edit is built from the whole current duty, with only its type changed to boosted.
        DutyWSParams params = new DutyWSParams(duty);
        params.setType(Duty.DUTY_TYPE_BOOSTED);
        // The parameters travel as one JSON string part of a multipart body.
        MultipartTypedOutput body = MultipartUtils.addParameter(new MultipartTypedOutput(), new TypedString(new Gson().toJson(params)));
        DataProvider.DutyWS.editDuty(duty.id, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PostDutyOrResponseWSResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only Retrofit errors reach showError; any other failure shows nothing.
                        if (e instanceof RetrofitError) {
                            showError((RetrofitError) e);
                        }
                    }

                    @Override
                    public void onNext(PostDutyOrResponseWSResponse response) {
                        if (response.isSuccess()) {
                            setResult(RESULT_OK);
                            // The boost costs tokens.
                            LocalBroadcastManager.getInstance(DutyDetailActivity.this).sendBroadcast(new Intent(InAppFragment.ON_MONEY_CHANGED));
                            loadDuty();
                        } else {
                            showMessage(UiText.getErrorMessage(response));
                        }
                    }
                });
    }

    @Override
    public void onDutyVoteClickListener(int voteType) {
        // A duty vote changes the duty's counts, so the duty is reloaded, which in turn reloads
        // the responses.
        DataProvider.DutyResponseWS.voteDuty(duty.id, JSONUtils.createBodyRequest("vote", voteType), new ActionCallback() {
            @Override
            void onSuccess() {
                setResult(RESULT_OK);
                loadDuty();
            }
        });
    }

    @Override
    public void onResponseVoteClickListener(int voteType, int responseId) {
        // A response vote reloads only the list, not the duty, and sets no result.
        DataProvider.DutyResponseWS.voteReponse(responseId, JSONUtils.createBodyRequest("vote", voteType), new ActionCallback() {
            @Override
            void onSuccess() {
                loadResponses();
            }
        });
    }

    /***************************************************************************
     * FAVORITE CALLBACK
     ****************************************************************************/

    @Override
    public void favoriteSuccess() {
        // The checkbox, the duty's flag and the click listener are aligned with the state the ws
        // confirmed.
        onFavoriteChanged(true);
        setResult(RESULT_OK);
    }

    @Override
    public void unFavoriteSuccess() {
        onFavoriteChanged(false);
        setResult(RESULT_OK);
    }

    @Override
    public void favoriteError() {
        // Favouriting failed, so the checkbox goes back to not favourite and no result is set.
        onFavoriteChanged(false);
    }

    @Override
    public void unFavoriteError() {
        // Unfavouriting failed, so the duty stays a favourite.
        onFavoriteChanged(true);
    }

    private void onFavoriteChanged(boolean isFavorite) {
        // The duty field is updated too, so a later bindDuty with the same object keeps the state.
        duty.favorite = isFavorite;
        favorite.setChecked(isFavorite);
        // A listener takes the same branch on every click, so each state gets a new one.
        favorite.setOnClickListener(new FavoriteOnClickListener(duty.id, isFavorite, this));
    }

    /***************************************************************************
     * PICTURES OF THE ANSWER
     ****************************************************************************/

    @Override
    public void onPictureSelected(ArrayList<Uri> uris) {
        // Each picked Uri becomes a new Image added to the answer's strip, not to the duty.
        List<Image> images = new ArrayList<>();
        for (Uri uri : uris) {
            images.add(new Image(uri));
        }
        responseImageAdapter.addImageList(images);
    }

    @Override
    public View getSnackbarContainer() {
        // The same coordinator layout that showMessage uses, so all snackbars share one container.
        return findViewById(R.id.coordinatorLayout);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PictureRetriever consumes its own request codes first; only results it does not claim
        // reach BaseActivity.
        if (!pictureRetriever.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The strip's adapter handles permission results, e.g. for the camera, after BaseActivity
        // has seen them.
        responseImageAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the retriever's state is kept across recreation; a pending answer's text and
        // pictures are not saved here.
        pictureRetriever.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pictureRetriever.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean needMoney() {
        return false;
    }

    @Override
    protected void handleUserInformationUpdatedSuccess() {
        // Nothing to do here
    }

    @Override
    boolean needScreenTrackingId() {
        return false;
    }
}
