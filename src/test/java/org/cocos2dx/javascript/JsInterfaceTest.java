/*
 * Tests JsInterface's static calls from JavaScript and the scripts they send back. Assertions
 * mostly read the bridge log under the JS tag and compare its last entry with a script from
 * javaToJs or the event helper. Ad tests first wait for AppLovin to start. Other checks use
 * Robolectric shadows for notifications, started activities and the main looper, or a local
 * GameServer for network reports.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.quavara.teaapp.Host;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest {
    /**
     * Log tag under which each script passed to the bridge is recorded; BillingLoginTest also
     * reads it.
     */
    static final String JS = "Cocos2dxJavascriptJavaBridge";

    /**
     * Returns "" when nothing was bridged, so an assertion fails with a mismatch instead of an
     * index error.
     */
    static String lastJs() {
        List<String> js = Host.logs(JS);
        return js.isEmpty() ? "" : js.get(js.size() - 1);
    }

    /**
     * Wraps a JSON object in the JavaToJs call script; the object sits inside parentheses.
     */
    static String javaToJs(String json) {
        return "if(globalThis.JavaToJs){globalThis.JavaToJs((" + json + "));}";
    }

    @Test
    public void c1_eventsAndMethodsReachJs() throws Exception {
        Host.launch(null);
        JsInterface.callJsEvent("win", new String[]{"3"});
        assertEquals("if(globalThis.EventsMgr){globalThis.EventsMgr.emit(\"win\",\"3\");}", lastJs());
        JsInterface.callJsMethod("m", Collections.singletonMap("x", "1"));
        assertEquals(javaToJs("{\"FUNCNAME\":\"m\",\"x\":\"1\"}"), lastJs());
        // With null parameters nothing is sent, so only the two earlier scripts were logged.
        JsInterface.callJsMethod("nothing", null);
        assertEquals(2, Host.logs(JS).size());
    }

    @Test
    public void c2_deviceTokenIsKeptAndCopiedToLocalStorage() throws Exception {
        Host.launch(null);
        JsInterface.setDeviceToken("tok");
        assertEquals("tok", JsInterface.getDeviceToken());
        JsInterface.preSetDeviceToken();
        // Copies the stored token into cc.sys.localStorage under a fixed key.
        assertEquals("cc.sys.localStorage.setItem('miaocha_device_token','tok')", lastJs());
    }

    /**
     * Waits for the banner manager to log initAfterApplovinInit, so ad tests run only after
     * AppLovin has started.
     */
    static Activity adsReady() throws Exception {
        Activity app = Host.launch(null);
        assertTrue(Host.await("AppLovinBannerManager", "initAfterApplovinInit"));
        return app;
    }

    @Test
    public void c4_rewardedVideoAnswersJsAndRetriesLoads() throws Exception {
        adsReady();
        // With no ad loaded, showing one answers flag -1; a reward answers 1, and a display
        // failure answers -1 again.
        assertFalse(JsInterface.hasAd());
        JsInterface.showVideoAd();
        assertEquals(javaToJs("{\"FUNCNAME\":\"JavaToJs\",\"flag\":\"-1\"}"), lastJs());
        AppLovinManager.getInstance().onUserRewarded(null, null);
        assertEquals(javaToJs("{\"FUNCNAME\":\"JavaToJs\",\"flag\":\"1\"}"), lastJs());
        // The display-failure script is identical to the earlier -1 one, so the log is cleared to
        // prove it is sent anew.
        ShadowLog.clear();
        AppLovinManager.getInstance().onAdDisplayFailed(null, new MaxErrorImpl(-23, "display failed"));
        assertEquals(javaToJs("{\"FUNCNAME\":\"JavaToJs\",\"flag\":\"-1\"}"), lastJs());

        AppLovinManager.getInstance().onAdLoaded(null);
        assertEquals(0, BaseAdManager.tryloadAdTimes);
        // Each failed load raises the retry count and schedules another load after 2^min(6, n)
        // seconds: 2, 4, 8, 16 and 32 s, then 64 s for the sixth and seventh failures. The
        // two-minute idle first lets any pending retry run, so the next scheduled task is the new
        // one.
        for (int n = 1; n <= 7; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            AppLovinManager.getInstance().onAdLoadFailed("unit", new MaxErrorImpl(-1009, "offline"));
            assertEquals(n, BaseAdManager.tryloadAdTimes);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Duration.ofSeconds(1L << Math.min(6, n)).toMillis(),
                    shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis());
        }
        // A successful load resets the retry count to 0.
        AppLovinManager.getInstance().onAdLoaded(null);
        assertEquals(0, BaseAdManager.tryloadAdTimes);
    }

    @Test
    public void c5_bannerShowsAndHidesOnceAppLovinIsUp() throws Exception {
        Activity app = adsReady();
        ViewGroup content = app.findViewById(android.R.id.content);
        // The banner container is the first child of the last view added to the content. It holds
        // the MaxAdView and starts GONE.
        ViewGroup container = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof com.applovin.mediation.ads.MaxAdView);
        assertEquals(View.GONE, container.getVisibility());
        // Show and hide take effect through the main looper, so it is idled before each visibility
        // check.
        JsInterface.showBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, container.getVisibility());
        JsInterface.hideBanner();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void c6_notificationPermissionIsReportedAndItsSettingsOpened() throws Exception {
        Activity app = Host.launch(null);
        // Notifications are enabled by default, giving permission "1"; disabling them gives "0".
        assertTrue(JsInterface.hasPNPermission());
        JsInterface.checkPNPermission();
        assertEquals(javaToJs("{\"FUNCNAME\":\"onGetPNPermission\",\"permission\":\"1\"}"), lastJs());
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        JsInterface.checkPNPermission();
        assertEquals(javaToJs("{\"FUNCNAME\":\"onGetPNPermission\",\"permission\":\"0\"}"), lastJs());

        // The first request opens notification settings. The second must start an activity whose
        // intent equals the same settings intent under filterEquals.
        JsInterface.requestPNPermission();
        Intent details = Host.notificationSettingsOpened(app);
        JsInterface.requestPNPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.filterEquals(shadowOf(app).getNextStartedActivity()));
    }

    @Test
    public void c7_c8_playServicesCheckAndReviewRunToTheirAnswers() throws Exception {
        Host.launch(null);
        // Without Play Services, a review request still completes and logs "requestAppReview 333".
        assertFalse(JsInterface.hasGMS());
        JsInterface.requestAppReview();
        assertTrue(Host.await("ContentValues", "requestAppReview 333"));
    }

    @Test
    public void c9_logFileIsWrittenAndShared() throws Exception {
        Activity app = Host.launch(null);
        JsInterface.shareLogFile();
        // Sharing before any log is written starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        JsInterface.writeLogToFile("first");
        JsInterface.writeLogToFile("second");
        // Each write appends one line: a timestamp of the form yyyy-MM-dd HH:mm:ss, a space, then
        // the message.
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), "teaapplog.txt").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d second"));
        JsInterface.shareLogFile();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file is shared as a FileProvider content URI with read permission granted to the
        // receiving app.
        assertEquals(Uri.parse("content://com.quavara.teaapp.fileprovider/files/teaapplog.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void c12_notificationEventsReachTheGameServer() throws Exception {
        Host.launch(null);
        GameServer server = new GameServer(0);
        // The server address comes from the teaapp.serverUrl property, which is cleared in finally
        // so later tests in the process are unaffected.
        System.setProperty("teaapp.serverUrl", server.url());
        try {
            Cocos2dxLocalStorage.setItem("storage_userid", null);
            JsInterface.sendNotiEventToOurServer("77", false);
            // Reports are sent asynchronously, so the test polls for up to about 10 s for each one
            // to arrive.
            for (int i = 0; i < 100 && server.events.size() < 1; i++) Thread.sleep(100);
            Cocos2dxLocalStorage.setItem("storage_userid", "u 1");
            JsInterface.sendNotiEventToOurServer("78", true);
            for (int i = 0; i < 100 && server.events.size() < 2; i++) Thread.sleep(100);
            // A null user id becomes an empty uid. The boolean chooses between
            // receivedNotification and clickedNotification, and the space in "u 1" is form-encoded
            // as "+".
            assertEquals("[/public/receivedNotification?uid=&noti_log_id=77, /public/clickedNotification?uid=u+1&noti_log_id=78]", server.events.toString());
        } finally {
            server.stop();
            System.clearProperty("teaapp.serverUrl");
        }
    }
}
