/*
 * Uploads duties and responses on the single worker thread of an IntentService, which handles
 * queued intents one at a time in arrival order. onStartCommand runs on the main thread for each
 * start and tells the notification delegate that an upload is waiting before the intent is queued.
 * onHandleIntent builds a DutyUpload or ResponseUpload from the extras, runs it, and ends in a
 * success, a refusal or a retry. Each outcome is reported to the delegate and broadcast through
 * LocalBroadcastManager, and uploading and currentUploadIntent describe the upload in progress.
 */
package com.garrino.snapschool.modules;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garrino.snapschool.R;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.model.ws.response.PostDutyOrResponseWSResponse;
import com.garrino.snapschool.data.upload.DutyUpload;
import com.garrino.snapschool.data.upload.ImageUpload;
import com.garrino.snapschool.data.upload.ImageUploadType;
import com.garrino.snapschool.data.upload.ResponseUpload;
import com.garrino.snapschool.data.upload.UploadNotificationDelegate;
import com.garrino.snapschool.ui.utils.UiText;

import retrofit.RetrofitError;

/**
 * Sends the duties and responses handed to it, one at a time, with their upload notifications.
 * Start it with an intent filled by DutyUpload.addArgumentsToIntent or
 * ResponseUpload.addArgumentsToIntent. The end of each upload is broadcast locally.
 */
public class UploadService extends IntentService {

    /**
     * UPLOAD_COMPLETED carries the upload's extras and possibly EXTRA_UPLOADED_DUTY; the two
     * type-specific actions carry no extras, and UPLOAD_FAILED carries EXTRA_UPLOAD_ERROR_MESSAGE.
     */
    public static final String UPLOAD_COMPLETED = "UPLOAD_COMPLETED";
    public static final String UPLOAD_DUTY_COMPLETED = "UPLOAD_DUTY_COMPLETED";
    public static final String UPLOAD_RESPONSE_COMPLETED = "UPLOAD_RESPONSE_COMPLETED";
    public static final String UPLOAD_FAILED = "UPLOAD_FAILED";
    public static final String EXTRA_UPLOADED_DUTY = "EXTRA_UPLOADED_DUTY";
    public static final String EXTRA_UPLOAD_ERROR_MESSAGE = "EXTRA_UPLOAD_ERROR_MESSAGE";

    private UploadNotificationDelegate notificationDelegate;
    /**
     * volatile because the worker thread writes it while other threads read it through
     * isUploading.
     */
    private volatile boolean uploading;
    /**
     * Not cleared when an upload ends, so it keeps the last intent handled.
     */
    private Intent currentUploadIntent;

    public UploadService() {
        // Name given to the worker thread.
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before the first onStartCommand can use the delegate.
        notificationDelegate = new UploadNotificationDelegate(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called once per start, before super queues the intent.
        notificationDelegate.onNewUploadPending();
        return super.onStartCommand(intent, flags, startId);
    }

    public boolean isUploading() {
        return uploading;
    }

    /**
     * The intent of the upload being sent, to hand it to the service again.
     */
    Intent getCurrentUploadIntent() {
        return currentUploadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent without duty params is read as a response upload.
        ImageUpload upload = intent.hasExtra(DutyUpload.EXTRA_DUTY_PARAMS) ? new DutyUpload(intent) : new ResponseUpload(intent);
        currentUploadIntent = intent;
        notificationDelegate.onHandlePendingUpload(upload);
        uploading = true;
        try {
            PostDutyOrResponseWSResponse response = upload.doUpload(this, notificationDelegate);
            // A null response goes to onUploadRefused as a refusal with a null body.
            if (response != null && response.isSuccess()) {
                onUploadSucceeded(upload, response);
            } else {
                onUploadRefused(upload, response);
            }
        } catch (RetrofitError error) {
            // An HTTP error carries the ws's refusal in its body; other errors (no network) can be
            // retried.
            if (error.getKind() == RetrofitError.Kind.HTTP) {
                // The cast requires the HTTP error body to have been parsed as a BaseWSResponse.
                onUploadRefused(upload, (BaseWSResponse) error.getBody());
            } else {
                notificationDelegate.retryUpload(upload);
                sendUploadFailed(getString(R.string.notif_upload_retry));
            }
        } finally {
            // Runs on every exit, including an unexpected runtime exception.
            uploading = false;
        }
    }

    private void onUploadSucceeded(ImageUpload upload, PostDutyOrResponseWSResponse response) {
        notificationDelegate.successUpload(upload);

        Intent completed = new Intent(UPLOAD_COMPLETED);
        // Copies the upload's extras so receivers can tell which upload finished.
        upload.copyToIntent(completed);
        // The ws's copy of a duty has its id, so it can be opened.
        if (upload.getType() == ImageUploadType.DUTY && response.exam != null) {
            completed.putExtra(EXTRA_UPLOADED_DUTY, response.exam.convertToDuty());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(completed);
        // A second broadcast, so receivers that want only one upload type can filter by action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(upload.getType() == ImageUploadType.DUTY ? UPLOAD_DUTY_COMPLETED : UPLOAD_RESPONSE_COMPLETED));
    }

    private void onUploadRefused(ImageUpload upload, BaseWSResponse response) {
        notificationDelegate.errorUpload(upload, response);
        // The message is built from the ws response, which may be null.
        sendUploadFailed(UiText.getErrorMessage(response));
    }

    private void sendUploadFailed(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(UPLOAD_FAILED).putExtra(EXTRA_UPLOAD_ERROR_MESSAGE, message));
    }
}
