/*
 * Tests local notifications. JsInterface and NotificationUtil schedule AlarmManager alarms whose
 * pending intents carry a serialized NotificationItem in the KEY_NOTIFY extra. A test fires an
 * alarm through the shadow and idles the main looper, which shows the notification. The helpers
 * read back the scheduled alarms, decode their items, fire them and build items for scheduling.
 * Tests run in name order so that c11 fires the first alarm, the one whose wake lock it checks.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.quavara.teaapp.Host;
import com.quavara.teaapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first alarm shown creates the wake lock
public class LocalNotificationTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    static NotificationManager notifications() {
        return app().getSystemService(NotificationManager.class);
    }

    /**
     * Decodes the item from the intent saved in the alarm's pending intent.
     */
    static NotificationItem item(ScheduledAlarm alarm) throws Exception {
        return NotificationItem.deserialize(shadowOf(alarm.operation).getSavedIntent().getStringExtra("KEY_NOTIFY"));
    }

    /**
     * Fires the alarm, runs the work it posts, and returns the newest notification, or null if
     * none is shown.
     */
    static Notification fire(ScheduledAlarm alarm) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /**
     * Builds an item whose title and content come from its id and which opens AppActivity;
     * alarmTimes is left empty.
     */
    static NotificationItem newItem(int id, long triggerTime) {
        NotificationItem item = new NotificationItem();
        item.id = id;
        item.title = "title " + id;
        item.content = "content " + id;
        item.triggerTime = triggerTime;
        item.activityClass = AppActivity.class;
        return item;
    }

    @Test
    public void c11_sendNotificationShowsItAtItsTimeWakingTheScreen() throws Exception {
        Host.launch(null);
        long at = System.currentTimeMillis() + 60000;
        // The trigger time is passed as a decimal string of epoch milliseconds, here one minute
        // ahead.
        JsInterface.sendNotification("Tea time", "Brew it", "in a minute", String.valueOf(at));
        assertEquals(1, alarms().size());
        assertEquals(at, alarms().get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).type);
        // The screen is off, so showing the notification has to take and hold a wake lock.
        shadowOf(app().getSystemService(PowerManager.class)).setIsScreenOn(false);
        Notification shown = fire(alarms().get(0));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Tea time", shadowOf(shown).getContentTitle());
        assertEquals("Brew it", shadowOf(shown).getContentText());
        assertEquals(AppActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // A trigger time that is not a number is not caught: NumberFormatException reaches the
        // caller.
        assertThrows(NumberFormatException.class, () -> JsInterface.sendNotification("t", "c", "x", "soon"));
    }

    @Test
    public void n1_helperRegistersSchedulesTenAndUnregisters() throws Exception {
        Host.boot();
        ActivityController<AppActivity> cocos = Robolectric.buildActivity(AppActivity.class).setup();
        // Finds the NotificationBroadcastReceiver that the activity registered. It must handle
        // TIMER_ACTION and be registered as not exported.
        ShadowApplication.Wrapper receiver = null;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NotificationBroadcastReceiver) receiver = w;
        }
        assertTrue(receiver.intentFilter.hasAction("TIMER_ACTION"));
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        long before = System.currentTimeMillis();
        // buildNotification schedules ten alarms, and item id n (1 to 10) uses delays[n - 1]. For
        // example, id 4 must trigger between the start time plus 10 s and the current time plus 10
        // s.
        new NotificationHelper().init(cocos.get()).buildNotification();
        assertEquals(10, alarms().size());
        long[] delays = {1000, 3000, 6000, 10000, 15000, 18000, 50000, 60000, 80000, 100000};
        for (ScheduledAlarm alarm : alarms()) {
            NotificationItem item = item(alarm);
            long delay = delays[item.id - 1];
            assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
            // Each item's description records its id and delay.
            assertEquals("类型:" + item.id + "," + delay, item.description);
        }
        // Destroying the activity must unregister the receiver.
        cocos.destroy();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertNotSame(receiver.broadcastReceiver, w.broadcastReceiver);
        }
    }

    @Test
    public void n2_oneAlarmPerPositiveTimeAndClearCancelsThemAll() throws Exception {
        Host.launch(null);
        long now = System.currentTimeMillis();
        // Item 5 has trigger time 0 but two positive alarm times, item 6 has one positive trigger,
        // and item 7 has neither. That gives three alarms, with request codes 1, 2 and 3, and the
        // highest code is saved as KEY_MAX_ALARM_ID.
        NotificationItem times = newItem(5, 0);
        times.alarmTimes.addAll(Arrays.asList(now + 1000, 0L, now + 2000));
        Map<Integer, NotificationItem> map = new HashMap<>();
        map.put(5, times);
        map.put(6, newItem(6, now + 3000));
        map.put(7, newItem(7, 0));
        NotificationUtil.notifyByAlarm(app(), map);
        List<Integer> codes = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) codes.add(shadowOf(alarm.operation).getRequestCode());
        // Neither the map's iteration order nor the alarm list order is fixed, so the codes are
        // sorted before comparing.
        codes.sort(null);
        assertEquals(Arrays.asList(1, 2, 3), codes);
        assertEquals(3, app().getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE).getInt("KEY_MAX_ALARM_ID", 0));

        fire(alarms().get(0));
        assertEquals(1, shadowOf(notifications()).size());
        // Clearing removes the shown notification, cancels every alarm and deletes the saved
        // highest alarm id.
        NotificationUtil.clearAllNotifyMsg(app());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(alarms().isEmpty());
        assertFalse(app().getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION", Context.MODE_PRIVATE).contains("KEY_MAX_ALARM_ID"));
    }

    @Test
    public void n3_firedAlarmShowsTheItem() throws Exception {
        Host.launch(null);
        NotificationItem item = newItem(12, System.currentTimeMillis() + 1000);
        item.subText = "sub";
        item.param = "p=1";
        NotificationUtil.notifyByAlarm(app(), java.util.Collections.singletonMap(12, item));
        Notification shown = fire(alarms().get(0));
        // The notification is posted under the item's id and shows its title, sub text, app icon
        // and channel. Tapping it opens AppActivity with the item's param as an extra.
        assertSame(shown, shadowOf(notifications()).getNotification(12));
        assertEquals("title 12", shadowOf(shown).getContentTitle());
        assertEquals("sub", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(R.mipmap.icon, shown.getSmallIcon().getResId());
        assertEquals("my_channel_01", shown.getChannelId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p=1", tap.getStringExtra("param"));
    }

    @Test
    public void s7_alarmServiceShowsTheItemItIsGiven() throws Exception {
        Host.boot();
        // Neither a blank KEY_NOTIFY nor a null start intent shows a notification. A serialized
        // item is shown under its id with its title.
        Robolectric.buildService(AlarmService.class, new Intent(app(), AlarmService.class).putExtra("KEY_NOTIFY", " ")).create().startCommand(0, 1);
        Robolectric.buildService(AlarmService.class).create().get().onStartCommand(null, 0, 2);
        assertEquals(0, shadowOf(notifications()).size());
        Intent start = new Intent(app(), AlarmService.class).putExtra("KEY_NOTIFY", NotificationItem.serialize(newItem(3, 1)));
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 2);
        assertEquals("title 3", shadowOf(shadowOf(notifications()).getNotification(3)).getContentTitle());
    }
}
