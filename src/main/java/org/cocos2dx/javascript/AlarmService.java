/*
 * Service that rebuilds a notification from the serialized KEY_NOTIFY extra and passes it to
 * NotificationUtil.notifyByAlarmByReceiver.
 */
package org.cocos2dx.javascript;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

public class AlarmService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A null intent yields null here and takes the early return below, as does a blank string.
    String notifyData = intent == null ? null : intent.getStringExtra("KEY_NOTIFY");

    if (notifyData == null || notifyData.trim().length() == 0) {
      return super.onStartCommand(intent, flags, startId);
    }

    // Deserialization failures are only printed; the superclass result is returned either way.
    try {
      NotificationUtil.notifyByAlarmByReceiver(this, NotificationItem.deserialize(notifyData));
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
