/*
 * A Firebase messaging service that receives token refreshes and incoming messages. onNewToken
 * passes each new token to NotificationHelper.setDeviceToken with the application context captured
 * in onCreate, so the token is cached and saved in one place. onMessageReceived only logs the data
 * and notification payloads along with the foreground state. The class also holds two ways to post
 * a notification on the configured channel: MyWorker, run through WorkManager, and
 * sendNotification, whose tap opens AppActivity.
 */
package com.quavara.teaapp.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavara.teaapp.AppActivity;
import com.quavara.teaapp.AppLifecycleHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.R;

public class NotificationService extends FirebaseMessagingService {
    private static String TAG = "NotificationService";
    /**
     * Set in onCreate, which the service lifecycle runs before any message or token callback.
     */
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "fcm_notifications Refreshed token: " + token);
        NotificationHelper.setDeviceToken(token, mContext);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.d(TAG, "fcm_notifications Mesage onDeletedMessages!");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        try {
            // The foreground flag is only logged; messages are handled the same way in both
            // states.
            boolean bForground = AppLifecycleHandler.isApplicationInForeground();
            Log.d(TAG, "fcm_notifications From: " + message + ", isAppForeground:" + bForground);

            // Check if message contains a data payload.
            if (!message.getData().isEmpty()) {
                Log.d(TAG, "fcm_notifications Message data payload: " + message.getData());

                String msgNotiId = message.getData().get("pushNotificationTaskId");
            }

            // Check if message contains a notification payload.
            if (message.getNotification() != null) {
                String msgId = message.getMessageId();
                String msgNotiTitle = message.getNotification().getTitle();
                String msgNotiBody = message.getNotification().getBody();
                Log.d(TAG, "fcm_notifications getNotification msgId: " + msgId + ", title: " + msgNotiTitle + ", body: " + msgNotiBody );
            }

        } catch (Exception e){

        }
    }

    /**
     * Enqueues exactly one MyWorker run through WorkManager, built without input data.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance(this)
                .beginWith(work)
                .enqueue();
    }


    /**
     * Reads "title" and "body" from its input data and posts a high-priority, auto-cancelling
     * notification with the default sound. On API 26 and above the channel must already exist, for
     * example from NotificationHelper.createNotificationChannel, or the system does not show it.
     */
    public static class MyWorker extends Worker {
        public MyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            String msgNotiTitle = getInputData().getString("title");
            String msgNotiBody = getInputData().getString("body");

            String channelId = getApplicationContext().getString(R.string.notification_channel_id);
            String channelName = getApplicationContext().getString(R.string.notification_channel_name);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(msgNotiTitle)
                            .setContentText(msgNotiBody)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                    ;

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            // The fixed id 0 makes each run replace the notification posted by the previous run.
            notificationManagerCompat.notify(0 /* ID of notification */, notificationBuilder.build());

            Log.d(TAG, "fcm_notifications doWork: title:" + msgNotiTitle + ", body:" + msgNotiBody);
            // Indicate whether the task finished successfully with the Result
            return Result.success();
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(String msgNotiTitle, String msgNotiBody, String notiType, String notiLogId) {
        // The int cast keeps the low 32 bits of the millisecond time, so the id can be negative.
        // Ids differ for calls made in different milliseconds.
        int notiId = (int)System.currentTimeMillis();

        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("notiType", notiType);
        intent.putExtra("notiLogId", notiLogId);
        // Reusing the id as the request code gives each notification its own PendingIntent; with
        // one shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
        // notification. FLAG_IMMUTABLE is required when targeting API 31 and above.
        int requestCode = notiId;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = mContext.getString(R.string.notification_channel_id);
        String channelName = mContext.getString(R.string.notification_channel_name);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(msgNotiTitle)
                        .setContentText(msgNotiBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
        ;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel again does nothing if it already exists, so IMPORTANCE_HIGH
            // applies only when this call creates it first; a channel made earlier by
            // NotificationHelper keeps its default importance.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        // Because the id is time-based, new notifications stack beside the older ones instead of
        // replacing them.
        notificationManager.notify(notiId, notificationBuilder.build());
    }
}
