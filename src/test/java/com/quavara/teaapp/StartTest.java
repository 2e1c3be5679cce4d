/*
 * Runs Robolectric checks of app start-up: resource lookup through both R classes, the
 * application's lifecycle tracking, the splash screen's timed hand-off and notification extras,
 * the Cocos activity's helper wiring, the Unity activity's init and teardown, and the inbox's
 * notification cancel and touch logging. NAME_ASCENDING order runs r_ first and then s1 to s5.
 * Effects are read through Robolectric shadows and Host's log reader.
 */
package com.quavara.teaapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.cocos2dx.javascript.JsInterface;
import org.cocos2dx.javascript.NotificationBroadcastReceiver;
import org.cocos2dx.javascript.handlers.InboxMainActivity;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void r_resourcesLoadThroughBothRClasses() {
        Context app = RuntimeEnvironment.getApplication();
        // The app's R and the Unity player's R must resolve the channel id to the same string, so
        // both classes read one merged resource set.
        assertEquals(app.getString(R.string.notification_channel_id), app.getString(com.unity3d.player.R.string.notification_channel_id));
        assertNotNull(app.getDrawable(com.unity3d.player.R.drawable.icon));
        assertNotNull(app.getDrawable(R.mipmap.icon));
    }

    @Test
    public void s1_applicationInstallsMultiDexAndCountsActivities() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertFalse(Host.logs("MultiDex").isEmpty());
        // The first SafeDK line must come from MyApplication.onCreate.
        assertTrue(Host.logs("SafeDK").get(0).contains("MyApplication;->onCreate"));
        // The activity is created and started but not resumed, so it is visible without being in
        // the foreground. The asserts that follow track each step through resume, pause and stop.
        ActivityController<InboxMainActivity> c = Robolectric.buildActivity(InboxMainActivity.class).create().start();
        assertTrue(AppLifecycleHandler.isApplicationVisible());
        assertFalse(AppLifecycleHandler.isApplicationInForeground());
        c.resume();
        assertTrue(AppLifecycleHandler.isApplicationInForeground());
        c.pause();
        assertFalse(AppLifecycleHandler.isApplicationInForeground());
        assertTrue(AppLifecycleHandler.isApplicationVisible());
        c.stop();
        assertFalse(AppLifecycleHandler.isApplicationVisible());
    }

    @Test
    public void s2_splashShowsItsImageThenOpensTheCocosActivityAndKeepsANotificationTap() throws Exception {
        Host.boot();
        // noti_data must stay empty when the splash is launched without notification extras.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("noti_data", Context.MODE_PRIVATE);
        SplashActivity plain = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(prefs.getAll().isEmpty());
        ImageView image = (ImageView) ((ViewGroup) plain.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.splash_slogan_with_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        assertTrue((plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // At 900 ms nothing has started yet. The next 100 ms crosses the one-second mark, after
        // which the Cocos activity must have started and the splash be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(plain).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(org.cocos2dx.javascript.AppActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
        assertTrue(plain.isFinishing());

        // A tap carrying only notiLogId stores the id "42" and an empty type. A second tap with
        // notiType "daily" overwrites the type.
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("notiLogId", "42")).setup();
        assertEquals("42", prefs.getString("pushNotiInfo_logId", null));
        assertEquals("", prefs.getString("pushNotiInfo_type", null));
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("notiLogId", "7").putExtra("notiType", "daily")).setup();
        assertEquals("daily", prefs.getString("pushNotiInfo_type", null));
    }

    @Test
    public void s3_cocosActivityJoinsItsHelpers() throws Exception {
        Activity app = Host.launch(null);
        assertSame(app, org.cocos2dx.javascript.AppActivity.instance);
        // A null payload yields an emit with only the event name, wrapped in a check so the call
        // does nothing when EventsMgr is undefined.
        JsInterface.callJsEvent("ping", null);
        assertEquals("if(globalThis.EventsMgr){globalThis.EventsMgr.emit(\"ping\");}", Host.logs("Cocos2dxJavascriptJavaBridge").get(0));
        ViewGroup content = app.findViewById(android.R.id.content);
        // A LinearLayout is expected as the topmost child of the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
        boolean receiver = false;
        // Scans every registered receiver for a NotificationBroadcastReceiver filtered on
        // TIMER_ACTION. The |= keeps the result true once one is found.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver |= w.broadcastReceiver instanceof NotificationBroadcastReceiver && w.intentFilter.hasAction("TIMER_ACTION");
        }
        assertTrue(receiver);
        // checkGooglePlay is expected to return false in this environment.
        assertFalse(org.cocos2dx.javascript.GoogleHelper.checkGooglePlay());
        assertTrue(Host.logs("PGSDebug").contains("GooglePlayGamesHelper init..."));
    }

    @Test
    public void s4_unityActivityInitsItsHelpersAndClearsInstance() throws Exception {
        Host.boot();
        // setup runs create, start and resume. destroy must then leave the static instance null.
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        assertSame(c.get(), AppActivity.instance);
        assertTrue(Host.logs("Main").get(0).startsWith("Start"));
        // containsAll only needs both lines to appear under DLog, in any order.
        assertTrue(Host.logs("DLog").containsAll(java.util.Arrays.asList("NotificationHelper init...", "GoogleCredentialHelper init...")));
        assertTrue(Host.logs("PGSDebug").contains("isPC:false"));
        c.destroy();
        assertNull(AppActivity.instance);
    }

    @Test
    public void s5_inboxCancelsNotification888AndPassesTouches() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setSmallIcon(R.drawable.icon).build();
        // Only id 888 should be cancelled by the inbox. Id 1 is the control that must remain
        // posted.
        nm.notify(888, n);
        nm.notify(1, n);
        InboxMainActivity inbox = Robolectric.buildActivity(InboxMainActivity.class).setup().get();
        assertNull(shadowOf(nm).getNotification(888));
        assertNotNull(shadowOf(nm).getNotification(1));
        long now = SystemClock.uptimeMillis();
        // A down event at (1,1) with no meta state. The expected SafeDK line ends in 0, the code
        // of ACTION_DOWN.
        inbox.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Host.logs("SafeDK").contains("activityOnTouch org.coco2dx 0"));
    }
}
