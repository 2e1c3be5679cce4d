/*
 * Runs Robolectric checks of the Unity game activity and the JavaInterface calls it serves: device
 * id and info, push token storage, notification permission and settings, Play Games and Google
 * sign-in, push tap logging, and the FCM service with its worker. Each message sent to Unity shows
 * up as a UnityPlayer log line that starts with SENT and carries a JSON array of the event name
 * and its arguments. last() strips that prefix from the newest line. Because methods run in
 * NAME_ASCENDING order, the two s-prefixed methods run before every u-prefixed one.
 */
package com.quavara.teaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.games.PlayGames;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.RemoteMessage;
import com.quavara.teaapp.notification.NotificationService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityTest {
    /**
     * This is the prefix of each UnityPlayer line for a message to Unity. last() cuts exactly this
     * many characters.
     */
    private static final String SENT = "PlatformManager.OnGetNativeEvent: ";

    /**
     * Boots the host first, then points the intent at this package's AppActivity, whatever
     * component it named before.
     */
    private Activity startUnity(Intent intent) throws Exception {
        Host.boot();
        return Host.start(intent.setClass(RuntimeEnvironment.getApplication(), AppActivity.class));
    }

    private static String last() {
        List<String> sent = Host.logs("UnityPlayer");
        // Returns an empty string when nothing has been sent yet, so no assert fails on an index.
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1).substring(SENT.length());
    }

    @Test
    public void u1_deviceIdIsTheMd5OfBuildDigitsAndroidIdAndMac() throws Exception {
        startUnity(new Intent());
        // ANDROID_ID is written after start, so getDeviceId must read it at call time. Changing it
        // at the end must give a different id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        String id = JavaInterface.getDeviceId();
        List<String> dlog = Host.logs("DLog");
        // The build digits are taken from the newest DLog line, after its fixed prefix, rather
        // than being recomputed here.
        String digits = dlog.get(dlog.size() - 1).substring("fcm_notifications m_szDevIDShort:".length());
        String mac = RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager.class).getConnectionInfo().getMacAddress();
        // The expected id is the MD5 of the digits, then the android id, then the MAC, joined in
        // that order and printed as 32 uppercase hex digits. %032X keeps the leading zeros that
        // BigInteger would drop.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((digits + "abc123" + mac).getBytes());
        assertEquals(String.format("%032X", new BigInteger(1, md5)), id);
        assertEquals(id, JavaInterface.getDeviceId());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertNotEquals(id, JavaInterface.getDeviceId());
    }

    @Test
    public void u2_deviceInfoCalls() throws Exception {
        Activity unity = startUnity(new Intent());
        shadowOf(unity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Tea Mobile");
        // Expects the version name, the OS release, the model and the operator name set just
        // above, in that order.
        assertArrayEquals(new String[]{"1.4.134", android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, "Tea Mobile"},
                JavaInterface.appUserEventLogInfor());
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 4294967296 bytes is 4096 × 1048576, so getDeviceInfo reports 4096 megabytes.
        memory.totalMem = 4294967296L;
        shadowOf(unity.getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
        java.util.Map<String, Object> cpu = new java.util.HashMap<>();
        DeviceHelper.readCpuinfo(cpu);
        assertTrue((Integer) cpu.get("numCpus") > 0);
        // The expected format is total memory in MB, display density and CPU model, joined by
        // commas.
        assertEquals("4096," + unity.getResources().getDisplayMetrics().density + "," + cpu.get("cpuModel"), DeviceHelper.getDeviceInfo());
        assertFalse(DeviceHelper.getIsGooglePlayPC());
        // Once the PC feature is declared, the second call must see it.
        shadowOf(unity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertTrue(DeviceHelper.getIsGooglePlayPC());
        DeviceHelper.MoveAppToBack();
        assertTrue(Host.logs("PGSDebug").contains("MoveAppToBack"));
    }

    @Test
    public void u3_deviceTokenFromMemoryThenStoredThenEmpty() throws Exception {
        startUnity(new Intent());
        // Per the asserts: the token starts empty, then reads the value stored under deviceToken
        // in noti_data, then the one given to onNewToken, which is also written to that store.
        assertEquals("", JavaInterface.getDeviceToken());
        RuntimeEnvironment.getApplication().getSharedPreferences("noti_data", Context.MODE_PRIVATE).edit().putString("deviceToken", "saved").commit();
        assertEquals("saved", JavaInterface.getDeviceToken());
        Robolectric.buildService(NotificationService.class).create().get().onNewToken("fresh");
        assertEquals("fresh", JavaInterface.getDeviceToken());
        assertEquals("fresh", RuntimeEnvironment.getApplication().getSharedPreferences("noti_data", Context.MODE_PRIVATE).getString("deviceToken", null));
    }

    @Test
    public void u4_permissionIsReportedAskedForAndTheChannelMadeOnce() throws Exception {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        String channel = RuntimeEnvironment.getApplication().getString(R.string.notification_channel_id);
        // The user's existing channel, created with its own name, must keep that name after
        // start-up.
        nm.createNotificationChannel(new NotificationChannel(channel, "set by the user", NotificationManager.IMPORTANCE_LOW));
        Activity unity = startUnity(new Intent());
        // Without POST_NOTIFICATIONS granted, start-up must request it with request code 3.
        assertEquals(3, shadowOf(unity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(unity).getLastRequestedPermission().requestedPermissions);
        assertEquals("set by the user", nm.getNotificationChannel(channel).getName());
        // The permission is reported as "1" while notifications are enabled, even though the
        // runtime permission was never granted, and as "0" once they are disabled.
        assertEquals("[\"onGetPNPermission\",\"1\"]", last());
        shadowOf(nm).setNotificationsEnabled(false);
        JavaInterface.checkIfHasPNPermission();
        assertEquals("[\"onGetPNPermission\",\"0\"]", last());

        // Once the permission is granted, a fresh start must not request it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity granted = Host.start(new Intent(unity, AppActivity.class));
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void u5_settingsScreenOrAppDetailsWhenItCannotOpen() throws Exception {
        Activity unity = startUnity(new Intent());
        // The first call must open the notification settings. Host then leaves only the app
        // details screen resolvable, so the second call must fall back to that screen.
        JavaInterface.launchPNPermissionSettings();
        Intent details = Host.notificationSettingsOpened(unity);
        JavaInterface.launchPNPermissionSettings();
        // filterEquals compares action, data, type, component and categories, and ignores extras.
        assertTrue(details.filterEquals(shadowOf(unity).getNextStartedActivity()));
    }

    @Test
    public void u6a_playGamesSignInFailsThenSucceedsThenReplays() throws Exception {
        startUnity(new Intent());
        // With no player signed in, the result has status 0, the failure text, and empty id, code
        // and name slots.
        JavaInterface.signInPGS();
        assertEquals("[\"PGSLoginResult\",\"0\",\"signIn failed...\",\"\",\"\"]", last());
        // A signed-in player without an auth code is a separate failure, reported as error 2.
        PlayGames.signInPlayer("p1", "Tea", null);
        JavaInterface.signInPGS();
        assertEquals("[\"PGSLoginResult\",\"0\",\"meet error 2...\",\"\",\"\"]", last());
        // A success message carries the player id, the auth code and the name in that order: p1,
        // auth-code, Tea.
        PlayGames.signInPlayer("p1", "Tea", "auth-code");
        JavaInterface.signInPGS();
        assertEquals("[\"PGSLoginResult\",\"1\",\"p1\",\"auth-code\",\"Tea\"]", last());
        assertEquals("Tea", JavaInterface.getPGSPlayerName());
        assertEquals("Tea", DeviceHelper.getPGSPlayerName());
        // After signOut, a new sign-in must still report the last successful player.
        PlayGames.signOut();
        JavaInterface.signInPGS();
        assertEquals("[\"PGSLoginResult\",\"1\",\"p1\",\"auth-code\",\"Tea\"]", last());
    }

    @Test
    public void u6b_onAPlayPcAnAuthenticatedPlayerIsSignedInAtStart() throws Exception {
        // With the PC feature on and a player already authenticated, start-up alone must send the
        // success message, with no signIn call.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        PlayGames.signInPlayer("pc1", "Desk", "pc-code");
        startUnity(new Intent());
        assertTrue(Host.logs("UnityPlayer").contains(SENT + "[\"PGSLoginResult\",\"1\",\"pc1\",\"pc-code\",\"Desk\"]"));
    }

    /** The framework's credential service, answering as a device's credential provider would. */
    @Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
    public static class ShadowCredentialService {
        /**
         * Set by googleSignIn before each request. A GetCredentialException here is delivered as
         * an error, and anything else is wrapped as a Credential in a response.
         */
        static Object answer;

        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                     OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
            // The answer is delivered through the caller's executor, so the callback runs on that
            // executor's thread. That is why googleSignIn waits with Host.await.
            executor.execute(() -> {
                if (answer instanceof GetCredentialException) callback.onError((GetCredentialException) answer);
                else callback.onResult(new GetCredentialResponse((android.credentials.Credential) answer));
            });
        }
    }

    /**
     * Runs one Google sign-in against the given answer and waits up to 60 s for a
     * GoogleLoginResult line. It then clears the log, so the next call's last() sees only its own
     * result.
     */
    private static String googleSignIn(Object answer) throws Exception {
        ShadowCredentialService.answer = answer;
        JavaInterface.signInGoogle();
        assertTrue(Host.await("UnityPlayer", "GoogleLoginResult"));
        String result = last();
        org.robolectric.shadows.ShadowLog.clear();
        return result;
    }

    @Test
    @Config(shadows = ShadowCredentialService.class)
    public void u7_googleSignInThroughTheCredentialManager() throws Exception {
        startUnity(new Intent());
        org.robolectric.shadows.ShadowLog.clear();
        // The token has three parts, and the middle one is the unpadded URL-safe Base64 of
        // {"sub":"~tea"}. A successful sign-in must report ~tea, the sub value, as the user id.
        String token = "h." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"~tea\"}".getBytes()) + ".s";
        Bundle google = new GoogleIdTokenCredential.Builder().setId("tea@example.com").setIdToken(token).setGivenName("Tea").build().getData();
        String type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
        // Outcomes by case: the right type with a readable token gives 1 with sub, token and given
        // name. Another credential type gives err_2, a token with no payload part gives err_1, and
        // a provider error gives err_3.
        assertEquals("[\"GoogleLoginResult\",\"1\",\"~tea\",\"" + token + "\",\"Tea\"]", googleSignIn(new android.credentials.Credential(type, google)));
        assertEquals("[\"GoogleLoginResult\",\"0\",\"err_2\",\"\",\"\"]", googleSignIn(new android.credentials.Credential("other.type", google)));
        Bundle unreadable = new GoogleIdTokenCredential.Builder().setId("tea@example.com").setIdToken("no-payload").build().getData();
        assertEquals("[\"GoogleLoginResult\",\"0\",\"err_1\",\"\",\"\"]", googleSignIn(new android.credentials.Credential(type, unreadable)));
        assertEquals("[\"GoogleLoginResult\",\"0\",\"err_3\",\"\",\"\"]", googleSignIn(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)));
    }

    @Test
    public void s4_resumeLogsAPushTapIntoThePlayerPrefs() throws Exception {
        Host.boot();
        // setup already resumes once, and pause plus resume runs onResume again. pn_logs must
        // still hold the single entry daily|42|0|0, built from the type and task id, so the second
        // resume adds no duplicate.
        ActivityController<AppActivity> unity = Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("pushNotificationTaskId", "42").putExtra("notiType", "daily")).setup();
        unity.pause().resume();
        assertEquals("[\"daily|42|0|0\"]",
                unity.get().getSharedPreferences("com.quavara.teaapp.v2.playerprefs", Context.MODE_PRIVATE).getString("pn_logs", null));
    }

    @Test
    public void s6_messagesAreLoggedAndTheWorkerPostsItsNotification() throws Exception {
        // The service is built directly. A data-only message and a notification message must each
        // be logged with their contents.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("pushNotificationTaskId", "9").build());
        Bundle notification = new Bundle();
        // Keys in the gcm.notification namespace supply the title and body that getNotification
        // returns. msgId is logged as null because no id is set.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.notification.title", "T");
        notification.putString("gcm.notification.body", "B");
        service.onMessageReceived(new RemoteMessage(notification));
        assertTrue(Host.logs("NotificationService").contains("fcm_notifications Message data payload: {pushNotificationTaskId=9}"));
        assertTrue(Host.logs("NotificationService").contains("fcm_notifications getNotification msgId: null, title: T, body: B"));

        Context app = RuntimeEnvironment.getApplication();
        // WorkManager is initialized explicitly, with a configuration, before any getInstance
        // call.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(NotificationService.MyWorker.class)
                .setInputData(new Data.Builder().putString("title", "Tea").putString("body", "is ready").build()).build();
        WorkManager.getInstance(app).enqueue(work);
        assertTrue(Host.await("NotificationService", "doWork: title:Tea, body:is ready"));
        // Polls up to 5 s (50 × 100 ms) for SUCCEEDED, because the worker's log line alone does
        // not show that its final state has been recorded.
        for (int i = 0; i < 50 && WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState() != WorkInfo.State.SUCCEEDED; i++) Thread.sleep(100);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
        // The worker's notification is expected under id 0, on the app's channel, with the input
        // title and body.
        android.app.Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Tea", shadowOf(posted).getContentTitle());
        assertEquals("is ready", shadowOf(posted).getContentText());
        assertEquals(app.getString(R.string.notification_channel_id), posted.getChannelId());
    }
}
