/*
 * Posts upload notifications through NotificationManagerCompat. The ongoing notification always
 * uses id 1: it is built by getNotificationBuilder, updated with addProgress and
 * updateNotificationCounters, and posted again with sendCommontUploadNotification. Each finished
 * upload gets an auto-cancelling notice whose id comes from an atomic counter starting at 2, so
 * notices stay separate and never replace the ongoing one. Success clears the ongoing notification
 * first, while error and retry leave it. Tapping a notice opens MainActivity as the launcher
 * would, except for retry, which sends the upload back to UploadService.
 */
package com.garrino.snapschool.modules;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;

import com.garrino.snapschool.R;
import com.garrino.snapschool.SnapschoolApplication;
import com.garrino.snapschool.activities.MainActivity;
import com.garrino.snapschool.data.model.ws.response.BaseWSResponse;
import com.garrino.snapschool.data.upload.ImageUpload;
import com.garrino.snapschool.data.upload.ImageUploadType;
import com.garrino.snapschool.ui.utils.UiText;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Upload notifications: one shared notification for the upload in progress, and one notice per
 * finished upload (success, error or retry).
 */
public final class NotificationHelper {

    private static final int UPLOAD_NOTIFICATION_ID = 1;
    /**
     * Starts one above the shared id, and getAndIncrement keeps notices posted from different
     * threads from getting the same id.
     */
    private static final AtomicInteger nextNoticeId = new AtomicInteger(UPLOAD_NOTIFICATION_ID + 1);

    /**
     * @param progress percent sent, or -1 while it is not known yet.
     */
    public static NotificationCompat.Builder getNotificationBuilder(Context context, ImageUpload upload, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_send_white)
                .setContentTitle(context.getString(R.string.notif_upload_sending, upload.getTitle()))
                .setContentIntent(openApp(context))
                .setOngoing(true);
        addProgress(builder, progress);
        return builder;
    }

    public static void updateNotificationCounters(NotificationCompat.Builder builder, int nbPending) {
        // A null text removes the pending line. For example, 3 fills notif_upload_pending with 3,
        // and 0 clears the line.
        builder.setContentText(nbPending > 0 ? SnapschoolApplication.getInstance().getString(R.string.notif_upload_pending, nbPending) : null);
    }

    public static void addProgress(NotificationCompat.Builder builder, int progress) {
        // Progress of -1 shows an indeterminate bar with its value held at 0; 42 fills 42 of 100.
        builder.setProgress(100, Math.max(progress, 0), progress < 0);
    }

    /**
     * Adds a button that opens the app, to find the sent duty or response there.
     */
    public static void addActionButton(NotificationCompat.Builder builder, ImageUploadType type) {
        Context context = SnapschoolApplication.getInstance();
        // The action opens the same launcher-style PendingIntent as tapping the notification.
        builder.addAction(R.drawable.ic_send_white,
                context.getString(type == ImageUploadType.DUTY ? R.string.notif_action_duty : R.string.notif_action_response),
                openApp(context));
    }

    public static void sendCommontUploadNotification(Context context, Notification notification) {
        // Always posted under the same id, so each call replaces the previous ongoing notification
        // instead of adding another.
        NotificationManagerCompat.from(context).notify(UPLOAD_NOTIFICATION_ID, notification);
    }

    public static void clearCommonUploadNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(UPLOAD_NOTIFICATION_ID);
    }

    public static void sendSuccessNotification(Context context, ImageUpload upload) {
        // Only the success path removes the ongoing notification.
        clearCommonUploadNotification(context);
        sendNotice(context, context.getString(R.string.notif_upload_done, upload.getTitle()),
                context.getString(upload.getType() == ImageUploadType.DUTY ? R.string.notif_upload_done_duty : R.string.notif_upload_done_response),
                openApp(context));
    }

    public static void sendErrorNotification(Context context, ImageUpload upload, BaseWSResponse error) {
        // The message comes from the ws error response through UiText; the ongoing notification is
        // left as it is.
        sendNotice(context, context.getString(R.string.notif_upload_error, upload.getTitle()),
                UiText.getErrorMessage(error), openApp(context));
    }

    /**
     * A tap on the notice hands the same upload to the service again.
     */
    public static void sendRetryUploadNotification(UploadService service, ImageUpload upload) {
        // One id serves as both the PendingIntent request code and the notice id. Distinct request
        // codes stop retry intents for different uploads from being merged into a single
        // PendingIntent.
        int id = nextNoticeId.getAndIncrement();
        // A copy of the service's current intent, so this retry keeps its own upload even after
        // the service moves on. FLAG_ONE_SHOT lets the retry fire only once.
        PendingIntent retry = PendingIntent.getService(service, id, new Intent(service.getCurrentUploadIntent()),
                PendingIntent.FLAG_ONE_SHOT);
        sendNotice(service, id, service.getString(R.string.notif_upload_error, upload.getTitle()),
                service.getString(R.string.notif_upload_retry), retry);
    }

    private static void sendNotice(Context context, String title, String text, PendingIntent onTap) {
        // Takes a fresh id for every notice, so no notice replaces another.
        sendNotice(context, nextNoticeId.getAndIncrement(), title, text, onTap);
    }

    private static void sendNotice(Context context, int id, String title, String text, PendingIntent onTap) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // setAutoCancel removes the notice when it is tapped.
        builder.setSmallIcon(R.drawable.ic_send_white)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(onTap)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Brings the app to the front as its launcher icon does.
     */
    private static PendingIntent openApp(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a notification,
        // outside any activity.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags mean every call gives an equivalent PendingIntent, shared by
        // all the notifications that use it.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
