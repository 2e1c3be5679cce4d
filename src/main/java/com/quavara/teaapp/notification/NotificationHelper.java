/*
 * Keeps one Activity, set by init, and uses it for Firebase Cloud Messaging setup, the
 * notification permission, the notification channel and the tap log. init stores the activity,
 * starts an asynchronous token fetch, asks for POST_NOTIFICATIONS and creates the default channel.
 * OnResume reports whether notifications are enabled, then logs any push tap carried by the
 * activity's intent into a JSON array in the player prefs. The device token is cached in a static
 * field and saved in the "noti_data" prefs; both this class and NotificationService write it
 * through setDeviceToken.
 */
package com.quavara.teaapp.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.quavara.teaapp.DLog;
import com.quavara.teaapp.JavaInterface;
import com.quavara.teaapp.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.safedk.android.utils.Logger;
import com.unity3d.player.R;

import org.json.JSONArray;

public class NotificationHelper {
    private static String TAG = "NotificationHelper";
    /**
     * Key for the JSON array of tap entries, stored in the "<package>.v2.playerprefs" file rather
     * than in "noti_data".
     */
    private static String PN_LOG_PREF_NAME = "pn_logs";

    @SuppressLint("StaticFieldLeak")
    private static Activity mainActiviy;
    /**
     * In-memory copy of the token; null or empty makes getDeviceToken reload it from prefs.
     */
    private static String _deviceToken;

    /**
     * Reports the permission state before logging a tap, so both steps read the activity's current
     * intent and settings on each resume.
     */
    public static void OnResume() {
        Log.d(TAG, "fcm_notifications OnResume...");

        checkIfHasPNPermission();
        TryCollectPushNotificationInfo();
    }

    private static void TryCollectPushNotificationInfo() {
        try {
            Intent intent = mainActiviy.getIntent();
            Utils.PrintBundle(intent.getExtras());

            // Only intents that come from a push carry this extra; for any other launch nothing is
            // written.
            String pushNotificationTaskId = intent.getStringExtra("pushNotificationTaskId");
            // from push notification
            if (pushNotificationTaskId != null) {
                String notiType = intent.getStringExtra("notiType");
                notiType = (notiType == null ? "":notiType);
                // Example: notiType "daily" and task id "42" give "daily|42|0|0"; with no notiType
                // the entry is "|42|0|0".
                String noti_log_str = notiType + "|" + pushNotificationTaskId + "|0|0";

                String prefName = mainActiviy.getPackageName() + ".v2.playerprefs";
                SharedPreferences sp = mainActiviy.getSharedPreferences(prefName, Context.MODE_PRIVATE);

                // Entries are appended and never trimmed here. The extra is removed from the
                // intent once logged, so later resumes do not log the same tap again.
                String currentDataJsonStr = sp.getString(PN_LOG_PREF_NAME, null);
                JSONArray jsonArr = null;
                if (currentDataJsonStr == null || currentDataJsonStr.isEmpty()) {
                    jsonArr = new JSONArray();
                } else {
                    // If the stored text is not a valid JSON array this throws, the catch below
                    // skips the write, and the extra stays on the intent.
                    jsonArr = new JSONArray(currentDataJsonStr);
                }
                jsonArr.put(noti_log_str);

                String jsonStr = jsonArr.toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PN_LOG_PREF_NAME, jsonStr);
                editor.apply();
                editor.commit();
                intent.removeExtra("pushNotificationTaskId");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing below API 33. On 33 and above it asks for POST_NOTIFICATIONS with request code
     * 3 only when the permission is not yet granted, and the answer goes to the activity's
     * permission result callback.
     */
    public static void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        Log.d("fcm_notifications:", "Build.VERSION.SDK_INT:" + sdkInt);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean hasPermission = ContextCompat.checkSelfPermission(mainActiviy, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            Log.d("fcm_notifications:", "hasPermission:" + ContextCompat.checkSelfPermission(mainActiviy, Manifest.permission.POST_NOTIFICATIONS));
            if (!hasPermission) {
                Log.d("fcm_notifications:", "RequestPostNotificationsPermission...");
                String permission = Manifest.permission.POST_NOTIFICATIONS;
                String[] permissionReq = new String[] {permission};
                if (ActivityCompat.shouldShowRequestPermissionRationale(mainActiviy, permission)) {
                    ActivityCompat.requestPermissions(mainActiviy,permissionReq, 3);
                } else {
                    ActivityCompat.requestPermissions(mainActiviy,permissionReq, 3);
                }
            }
        }
    }

    /**
     * areNotificationsEnabled is false either when the runtime permission is missing or when the
     * user turned notifications off, so "1" or "0" covers both cases. If anything throws, no event
     * is sent.
     */
    public static void checkIfHasPNPermission() {
        try {
            String bHasPermission = "0";

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mainActiviy);
            if (notificationManagerCompat.areNotificationsEnabled()) {
                bHasPermission = "1";
                Log.d(TAG, "fcm_notifications hasPNPermission: true");
            } else {
                Log.d(TAG, "fcm_notifications hasPNPermission: false");
            }

            JavaInterface.callCSharpEvent("onGetPNPermission", new String[]{bHasPermission});
        } catch (Exception e){
        }
    }

    private static void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String id = mainActiviy.getString(R.string.notification_channel_id);
        String name = mainActiviy.getString(R.string.notification_channel_name);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationManager mNotificationManager = (NotificationManager) mainActiviy.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mNotificationChannel = mNotificationManager.getNotificationChannel(id);
        // Creates the channel only when no channel with this id exists, so an existing channel and
        // its user settings are left as they are.
        if (mNotificationChannel == null) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Returns "" until a token has been received and saved, because the prefs lookup defaults to
     * an empty string.
     */
    public static String getDeviceToken() {
        if (_deviceToken == null || _deviceToken.isEmpty()) {
            SharedPreferences sp = mainActiviy.getSharedPreferences("noti_data", Context.MODE_PRIVATE);
            _deviceToken = sp.getString("deviceToken", "");
        }

        return _deviceToken;
    }

    /**
     * The activity must be stored first because every following call uses it. The token request
     * returns at once, so getDeviceToken can still give "" right after init.
     */
    public static void init(Activity activity) {
        DLog.log("NotificationHelper init...");

        mainActiviy = activity;
        NotificationHelper.requestDeviceToken();

        askNotificationPermission();
        createNotificationChannel();
    }

    /**
     * Runs on the UI thread. It first opens the app's notification settings, with the package and
     * uid under both the provider extra keys and the plain "app_package"/"app_uid" keys. If
     * starting that screen throws, it opens the app details screen instead.
     */
    public static void launchPNPermissionSettings() {
        mainActiviy.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                    intent.putExtra("android.provider.extra.APP_PACKAGE", mainActiviy.getPackageName());

                    intent.putExtra("android.provider.extra.CHANNEL_ID", mainActiviy.getApplicationInfo().uid);

                    intent.putExtra("app_package", mainActiviy.getPackageName());
                    intent.putExtra("app_uid", mainActiviy.getApplicationInfo().uid);

                    startActivityWithLog(mainActiviy, intent);
                } catch (Exception e) {
                    e.printStackTrace();

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mainActiviy.getPackageName(), null);
                    intent.setData(uri);
                    startActivityWithLog(mainActiviy, intent);
                }
            }
        });
    }

    // Starts the activity, logging the call through SafeDK
    private static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * The listener runs later on completion. On failure it only logs, so any token saved earlier
     * is kept. On success it saves the token using the activity as the context.
     */
    private static void requestDeviceToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "fcm_notifications Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    setDeviceToken(token, mainActiviy);

                    Log.d("fcm_notifications token", token);
                }
            });
    }

    /**
     * Called both by requestDeviceToken and by NotificationService.onNewToken, so the last token
     * written wins. The static field is updated before the prefs, so the cache still changes if
     * saving throws.
     */
    public static void setDeviceToken(String token, Context context) {
        try {
            _deviceToken = token;

            SharedPreferences sp = context.getSharedPreferences("noti_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("deviceToken", _deviceToken);
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
