/*
 * Drives a shared upload notification for UploadService and also listens to the running upload's
 * progress. A counter tracks queued uploads: onNewUploadPending raises it, and
 * onHandlePendingUpload lowers it and builds a fresh notification builder for the upload now
 * starting. The outcome methods either update that shared notification or send a separate one,
 * depending on whether uploads are still waiting. Progress comes through setImageTotalSize, which
 * resets the byte count, and then transferred, which turns bytes into a percentage and refreshes
 * at most every 500 ms.
 */
package com.garrino.snapschool.data.upload;

import android.support.v7.app.NotificationCompat;

import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.modules.NotificationHelper;
import com.garrino.snapschool.modules.UploadService;

import java.util.concurrent.atomic.AtomicInteger;

public class UploadNotificationDelegate implements ProgressUploadListener {

    private UploadService uploadService;
    /**
     * Number of uploads queued but not yet handled; incremented and decremented atomically.
     */
    private AtomicInteger pendingUploadCounters;

    /**
     * Created in onHandlePendingUpload and reused by every later update until the next upload
     * starts.
     */
    private NotificationCompat.Builder notificationBuilder;

    private long totalUploaded = 0l;
    private long lastTimeProgressUpdate;

    /**
     * Record whether the duty or response action button has been added, so each kind is added at
     * most once.
     */
    private boolean hasPostedDuty = false;
    private boolean hasPostedResponse = false;

    private long imageTotalSize = 0L;
    private static final long intervalForProgressRefresh = 500l;

    public UploadNotificationDelegate(UploadService uploadService) {
        this.uploadService = uploadService;
        this.pendingUploadCounters = new AtomicInteger(0);
    }

    public void onNewUploadPending() {
        int nbPending = pendingUploadCounters.incrementAndGet();
        // Only an upload in progress has a notification to update; otherwise the new count shows
        // once onHandlePendingUpload builds one.
        if(uploadService.isUploading()) {
            NotificationHelper.updateNotificationCounters(notificationBuilder, nbPending);
            sendNotification();
        }
    }

    public void onHandlePendingUpload(ImageUpload uploadDescription) {
        // The count drops as an upload starts, so nbPending is the number still waiting behind it.
        // Example: with three queued, handling the first shows 2.
        int nbPending = pendingUploadCounters.addAndGet(-1);

        notificationBuilder = NotificationHelper.getNotificationBuilder( uploadService, uploadDescription, -1 );
        NotificationHelper.updateNotificationCounters(notificationBuilder, nbPending);
        sendNotification();
    }

    public void successUpload(ImageUpload uploadDescription) {

        // While uploads still wait, the shared notification stays and gains an action button for
        // this upload's kind. Once none wait, a separate success notification is sent instead.
        if(pendingUploadCounters.get() > 0) {
            updateNotificationInteraction( uploadDescription.getType() );
            sendNotification();
        }
        else {
            NotificationHelper.sendSuccessNotification( uploadService, uploadDescription );
        }
    }

    private void updateNotificationInteraction(ImageUploadType type) {
        // ajout d'un bouton d'acces à la question ou à la réponse à la question
        switch ( type ) {
            case DUTY:
                if(!hasPostedDuty) {
                    NotificationHelper.addActionButton( notificationBuilder, type );
                    hasPostedDuty = true;
                }
                break;
            case RESPONSE:
                if(!hasPostedResponse) {
                    NotificationHelper.addActionButton( notificationBuilder, type );
                    hasPostedResponse = true;
                }
                break;
        }
    }

    public void errorUpload(ImageUpload uploadDescription, BaseWSResponse error) {

        // The shared notification is removed only when nothing waits; the error notification is
        // sent either way.
        if(pendingUploadCounters.get() == 0) {
            NotificationHelper.clearCommonUploadNotification(uploadService);
        }
        NotificationHelper.sendErrorNotification( uploadService, uploadDescription, error );
    }

    public void retryUpload(ImageUpload uploadDescription) {
        // Same rule as errorUpload, with a retry notification in place of the error.
        if(pendingUploadCounters.get() == 0) {
            NotificationHelper.clearCommonUploadNotification(uploadService);
        }
        NotificationHelper.sendRetryUploadNotification( uploadService, uploadDescription );
    }

    private void sendNotification() {
        NotificationHelper.sendCommontUploadNotification( uploadService, notificationBuilder.build() );
    }

    @Override
    public void transferred(long bytes) {
        // Bytes keep adding up between refreshes, so skipped calls are still counted in the next
        // percentage.
        totalUploaded += bytes;
        long currentTime = System.currentTimeMillis();
        // Example: 250 bytes sent of a 1000-byte total gives 25.
        int uploadProgress = (int)((totalUploaded/((double)imageTotalSize)) * 100);

        // Refresh only when more than 500 ms have passed since the last refresh. Because
        // setImageTotalSize zeroes the last time, the first call after it refreshes at once.
        if(currentTime > lastTimeProgressUpdate + intervalForProgressRefresh) {
            lastTimeProgressUpdate = currentTime;
            NotificationHelper.addProgress(notificationBuilder, uploadProgress);
            sendNotification();
        }
    }

    @Override
    public void setImageTotalSize(long imageTotalSize) {
        this.imageTotalSize = imageTotalSize;
        // Resets the counters for the new upload, so progress starts from 0 rather than carrying
        // on from the previous upload.
        totalUploaded=0l;
        lastTimeProgressUpdate=0l;
    }
}
