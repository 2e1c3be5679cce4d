/*
 * Activity that, on creation, cancels the notification posted under id 888, and passes every touch
 * event to a touch-detection helper before normal dispatch.
 */
package org.cocos2dx.javascript.handlers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class InboxMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 取消对应的通知消息，其中的数字是通知消息的id
        manager.cancel(888);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DetectTouchUtils.activityOnTouch("org.coco2dx", event);
        // The helper only observes the event; the result still comes from the normal dispatch.
        return super.dispatchTouchEvent(event);
    }
}
