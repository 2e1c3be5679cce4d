/*
 * Static helpers that schedule and cancel broadcast alarms through AlarmManager, keyed by an
 * action string and a request code.
 */
package org.cocos2dx.javascript;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.Serializable;
import java.util.Map;

/**
 *   一些辅助方法
 */

public class AlarmTimerUtil {
  // 取消定时器
  public static void cancelAlarmTimer(Context context, String action, int requestCode) {
    Intent intent = new Intent();
    intent.setAction(action);
    // To cancel, action and requestCode must match those used in setAlarmTimer; extras are not
    // part of PendingIntent matching, so they need not be rebuilt here.
    PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pi);
  }

  // 设置定时器
  public static void setAlarmTimer(Context context, int requestCode, long triggerAtTime, String action, Map<String, Serializable> dataJsonMap) {
    Intent intent = new Intent();
    intent.setAction(action);

    // A null map simply sends the broadcast with no extras; each entry becomes one extra under its
    // own key.
    if (dataJsonMap != null) {
      for (String key : dataJsonMap.keySet()) {
        intent.putExtra(key, dataJsonMap.get(key));
      }
    }

    PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Picks the most exact wake-up call each API level offers: Android 6.0 (M) and later fire even
    // in idle mode, 5.0 (Lollipop) uses an alarm-clock entry, 4.4 (KitKat) an exact alarm, and
    // older versions the plain set call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Here the same PendingIntent is also given as the alarm clock's show intent.
      AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
        triggerAtTime, sender);
      alarmManager.setAlarmClock(info, sender);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    } else {
      alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
    }
  }
}
