/*
 * Handles the TIMER_ACTION broadcast by decoding the KEY_NOTIFY extra back into a NotificationItem
 * and passing it to NotificationUtil for display.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the TIMER_ACTION alarms that NotificationUtil sets and shows the item that each carries.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!"TIMER_ACTION".equals(intent.getAction())) {
      return;
    }
    String notifyData = intent.getStringExtra("KEY_NOTIFY");
    // Missing or blank data is dropped before decoding. Decode or display errors are printed and
    // swallowed, so onReceive never throws.
    if (notifyData == null || notifyData.trim().length() == 0) {
      return;
    }
    try {
      NotificationUtil.notifyByAlarmByReceiver(context, NotificationItem.deserialize(notifyData));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
