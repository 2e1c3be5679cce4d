/*
 * Schedules local notifications as alarms and later posts them as system notifications.
 * notifyByAlarm sets one alarm for each positive time of each item, attaching the item id and a
 * serialized copy of the item. Alarm ids run from 1, and the highest one is saved in shared
 * preferences. clearAllNotifyMsg reads that count back to cancel alarms 1 to n and removes every
 * shown notification. notifyByAlarmByReceiver takes one item and builds a notification suited to
 * the running Android version, then posts it under the item's id, lighting the screen briefly if
 * it is off; the wake lock is static state created once and reused across posts.
 */
package org.cocos2dx.javascript;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quavara.teaapp.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NotificationUtil {
    private final static String TAG = "NotificationUtil";
    // 唤醒屏幕
    private static PowerManager.WakeLock wakeLock = null;

    // 取消通知
    public static void clearAllNotifyMsg(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // 取消该通知
            manager.cancelAll();

            // 取消定时
            SharedPreferences sharePrefs = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION",
                    Context.MODE_PRIVATE);
            // This is 0 when nothing was recorded, so the loop below runs zero times; it relies on
            // notifyByAlarm numbering ids 1 to n.
            int listCount = sharePrefs.getInt("KEY_MAX_ALARM_ID", 0);
            for (int i = 1; i <= listCount; i++) {
                // Must use the same action string and id that notifyByAlarm passed when setting
                // the alarm.
                AlarmTimerUtil.cancelAlarmTimer(context, "TIMER_ACTION", i);
            }

            // 删除记录的闹钟数
            sharePrefs.edit().remove("KEY_MAX_ALARM_ID").commit();
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets no signal.
            Log.e(TAG, "取消通知失败", e);
        }
    }

    // 消息通知(使用闹钟定时器)
    public static void notifyByAlarm(Context context, Map<Integer, NotificationItem> notificationItemMap) {
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // One counter shared across all items, so ids are unique for the whole batch and its final
        // value equals the number of alarms set.
        int maxAlarmId = 0;
        for (Integer key : notificationItemMap.keySet()) {
            if (!notificationItemMap.containsKey(key))
                break;
            NotificationItem item = notificationItemMap.get(key);
            if (item == null)
                break;
            // Explicit alarm times take precedence; triggerTime is used only when the list is empty.
            // Non-positive times are skipped without using an id.
            if (item.alarmTimes.size() > 0) {
                for (long time : item.alarmTimes) {
                    if (time > 0) {
                        try {
                            Map<String, Serializable> map = new HashMap<>();
                            map.put("KEY_NOTIFY_ID", item.id);
                            // Each alarm carries the whole item, including all of its times, not
                            // just the time that fires it.
                            map.put("KEY_NOTIFY", NotificationItem.serialize(item));
                            // Incremented only after serialize succeeds, so alarm ids stay
                            // consecutive from 1. For example, an item with three positive times
                            // plus an item with a triggerTime gets ids 1 to 4, and 4 is stored.
                            maxAlarmId++;
                            AlarmTimerUtil.setAlarmTimer(context, maxAlarmId, time, "TIMER_ACTION", map);
                        } catch (IOException e) {
                            // A failed serialize skips only this time, and the counter does not
                            // advance, so no id is left unused.
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                if (item.triggerTime > 0) {
                    try {
                        Map<String, Serializable> map = new HashMap<>();
                        map.put("KEY_NOTIFY_ID", item.id);
                        map.put("KEY_NOTIFY", NotificationItem.serialize(item));
                        // Same numbering rule as the alarm-time branch.
                        maxAlarmId++;
                        AlarmTimerUtil.setAlarmTimer(context, maxAlarmId, item.triggerTime, "TIMER_ACTION", map);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 记录闹钟最大值,用于删减闹钟
        SharedPreferences sharePrefs = context.getSharedPreferences("SHARE_PREFERENCE_NOTIFICATION",
                Context.MODE_PRIVATE);
        // Written even when no alarm was set, replacing any earlier count; commit writes
        // synchronously before returning.
        SharedPreferences.Editor editor = sharePrefs.edit();
        editor.putInt("KEY_MAX_ALARM_ID", maxAlarmId);
        editor.commit();
    }

    // 消息通知(接收器调用)
    public static void notifyByAlarmByReceiver(Context context, NotificationItem item) {
        if (context == null || item == null)
            return;
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the item's id means a later post of the same id replaces the earlier shown
        // notification; the current time always passes the positive-time check in notifyMsg.
        NotificationUtil.notifyMsg(context, item, item.id, System.currentTimeMillis(), notifyManager);
    }

   // 消息通知
    private static void notifyMsg(Context context, NotificationItem msg, int id,
                                  long whenMilliSec, NotificationManager notifyManager) {
        if (context == null || msg == null)
            return;
        if (notifyManager == null) {
            notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // A non-positive time returns before anything is built or shown.
        if (whenMilliSec <= 0) {
            return;
        }

        Notification notification = null;

        // A tap opens the item's activity; the param extra is added only when it holds non-blank
        // text.
        Intent intent = new Intent(context, msg.activityClass);
        if (msg.param != null && msg.param.trim().length() > 0) {
            intent.putExtra("param", msg.param);
        }
        String subtitle = msg.content;
        // Request code 1 with FLAG_UPDATE_CURRENT means intents for the same activity share one
        // PendingIntent, so the latest post's extras replace earlier ones; FLAG_IMMUTABLE
        // satisfies newer Android versions that require a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // API 26 and above need a channel; re-creating it on each post is allowed, and an existing
        // channel keeps its importance, light and vibration settings.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", "notice",NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription("just show notice");
            notificationChannel.enableLights(true);
            // 指示灯颜色
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // 创建通知渠道
            notifyManager.createNotificationChannel(notificationChannel);
            Notification.Builder notifyBuilder = new Notification.Builder(context,"my_channel_01");
            notifyBuilder.setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg.title)
                    .setContentText(msg.content)
                    .setOngoing(false)
                    .setSmallIcon(R.mipmap.icon)
                    .setWhen(System.currentTimeMillis());

            // Subtext is set only when it is non-blank; the empty branch leaves it unset.
            if (msg.subText == null || msg.subText.trim().length() <= 0) {
            } else {
                notifyBuilder.setSubText(msg.subText);
            }
            notification = notifyBuilder.build();
        }

        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context);
            notifyBuilder.setContentTitle(msg.title)
                    .setContentText(subtitle)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());
            if (msg.subText == null || msg.subText.trim().length() <= 0) {
            } else {
                notifyBuilder.setSubText(msg.subText);
            }

            notifyBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notification = notifyBuilder.build();
        }
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder notifyBuilder = new Notification.Builder(context);
            notifyBuilder.setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(msg.title)
                    .setContentText(msg.content)
                    .setOngoing(false)
                    .setSmallIcon(R.mipmap.icon)
                    .setWhen(System.currentTimeMillis());

            if (msg.subText == null || msg.subText.trim().length() <= 0) {
            } else {
                notifyBuilder.setSubText(msg.subText);
            }
            notification = notifyBuilder.build();
        }

        // 发出通知
        if (notification != null) {
            // The screen is woken just before posting, and only when a notification was actually
            // built.
            wakeUpScreen(context);
             notifyManager.notify(id, notification);
        }
    }
    // 应用唤醒屏幕
    private static void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (null == wakeLock) {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "myapp:mywakelocktag");
            wakeLock.setReferenceCounted(false);
        }

        // The lock is acquired only when the screen is off, so posting while it is on leaves the
        // lock untouched.
        boolean isScreenOn = pm.isScreenOn();
        if (false == isScreenOn) {
            // The timeout releases the lock by itself, so no release call is needed.
            wakeLock.acquire(3000);    // 点亮屏幕3秒钟
            Log.d(TAG, "notification turn screen on");
        }
    }
}
