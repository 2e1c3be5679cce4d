package org.cocos2dx.javascript;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One local notification. It travels in an alarm's Intent extra as serialize's text, which
 * deserialize turns back into the item.
 */
public class NotificationItem implements Serializable {
  private static final long serialVersionUID = 1L;

  public int id;
  public String title;
  public String content;
  public String description;
  public String extra;
  // When to show it, in epoch milliseconds; used when alarmTimes is empty.
  public long triggerTime;
  public Class<?> activityClass;
  public String param;
  public String subText;
  public List<Long> alarmTimes = new ArrayList<>();

  public static String serialize(NotificationItem item) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(item);
    out.close();
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
  }

  public static NotificationItem deserialize(String data) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
    try {
      return (NotificationItem) in.readObject();
    } finally {
      in.close();
    }
  }
}
