/*
 * Schedules local notifications and listens for TIMER_ACTION broadcasts. init stores the activity
 * and registers a NotificationBroadcastReceiver for that action, buildNotification builds ten
 * timed items and hands them to NotificationUtil.notifyByAlarm, and onDestroy unregisters the
 * receiver. init must run before buildNotification and onDestroy, since both use the activity it
 * stores. checkNotification handles the case where notifications are off, either with a dialog
 * that leads to the system settings or with a permission request.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.permission.PermissionUtils;

public class NotificationHelper {
    private static final String TAG = "NotificationHelper";
    /**
     * Set by init and null until then, which onDestroy checks.
     */
    private Activity _activity;

    /**
     * Registered in init and unregistered in onDestroy.
     */
    private NotificationBroadcastReceiver mReceiver;

    private View mLayout;

    private NotificationManagerCompat mNotificationManagerCompat;

    private int index = 0;

    /**
     * 检察是否有通知权限，没有就请求权限开通通知
     *
     */
    private void checkNotification() {
        // 检查通知是否开启：
        mNotificationManagerCompat = NotificationManagerCompat.from(_activity.getApplicationContext());
        boolean isOpened = mNotificationManagerCompat.areNotificationsEnabled();
        // Nothing happens when notifications are already enabled.
        if (!isOpened) {
            // 获取访问策略权限，即通知权限
            boolean isShow = ActivityCompat.shouldShowRequestPermissionRationale(_activity, Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            Log.d(TAG, String.valueOf(isShow));
            // When the system says a rationale should be shown, a dialog offers cancel or a jump
            // to settings. Otherwise the permission is requested directly with
            // PermissionUtils.ResultCode1, and the result goes to the activity's
            // onRequestPermissionsResult.
            if (isShow) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

                builder.setCancelable(true).setTitle("检测到通知权限未开启!")
                        .setMessage("如果不开启权限会收不到推送通知哦~")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent intent = new Intent();
                                // The settings intent depends on the API level. Level 26 and above
                                // use the standard package extra, 21 to 25 use app_package and
                                // app_uid, 19 opens app details through a package: URI, and other
                                // levels from 15 also open app details, with
                                // FLAG_ACTIVITY_NEW_TASK. For example, API 20 fails the 21 and 19
                                // tests and takes the last branch.
                                int apiVsersion = Build.VERSION.SDK_INT;
                                //Android 8.0
                                if (apiVsersion >= Build.VERSION_CODES.O) {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    // 这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, _activity.getPackageName());
                                } //Android 5.0
                                else if (apiVsersion >= Build.VERSION_CODES.LOLLIPOP) {

                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                                    intent.putExtra("app_package", _activity.getPackageName());
                                    intent.putExtra("app_uid", _activity.getApplicationInfo().uid);
                                } else if (apiVsersion == Build.VERSION_CODES.KITKAT) {
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    intent.setData(Uri.parse("package:" + _activity.getPackageName()));
                                } else if (apiVsersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");

                                    Uri uri = Uri.fromParts("package", _activity.getPackageName(), null);
                                    intent.setData(uri);
                                }
                                startActivityWithBrandSafety(_activity, intent);
                            }

                            // Starts the activity through SafeDK's brand-safety click detection; a null intent is ignored.
                            private void startActivityWithBrandSafety(Activity activity, Intent intent) {
                                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
                                if (intent == null) {
                                    return;
                                }
                                BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
                                activity.startActivity(intent);
                            }
                        }).create().show();

            } else {
                //未选择不在提醒，则进行权限请求
                ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY},
                        PermissionUtils.ResultCode1);
            }
        }

    }

    /**
     * Schedules ten alarms from one start time, 1 to 100 seconds ahead, with ids 1 to 10.
     */
    public void buildNotification() {
        long currentTimeMillis = System.currentTimeMillis();
        long[] delays = new long[]{1000, 3000, 6000, 10000, 15000, 18000, 50000, 60000, 80000, 100000}; // 定义通知时间间隔

        Map<Integer, NotificationItem> map = new HashMap<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

        int id = 1;

        for (long delay : delays) {

            // Each delay is added to the same start time, so the delays count from this call and
            // not from the previous alarm.
            long delayMillis = currentTimeMillis + delay;

            Date date = new Date(delayMillis);

            NotificationItem notificationItem = new NotificationItem();
            // id is post-incremented, so id-1 in the description is this item's id. For example,
            // the third item gets id 3, a trigger 6000 ms after start and a description ending in
            // 3,6000.
            notificationItem.id = id++;
            notificationItem.title = "标题";
            notificationItem.content = "理论提醒时间:" + sdf.format(date);
            notificationItem.description = "类型:" + (id-1) + "," + delay;
            notificationItem.extra = "";
            notificationItem.triggerTime = delayMillis;
            notificationItem.activityClass = _activity.getClass();

            // The ids are distinct, so the map keeps all ten items.
            map.put(notificationItem.id, notificationItem);
        }

        NotificationUtil.notifyByAlarm(_activity, map);

    }

    /**
     * Records the activity and registers the receiver, returning this so a new helper can be
     * created and initialised in one expression. The lint suppression covers the registerReceiver
     * call without flags used below API 33.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public NotificationHelper init(Activity activity) {
        _activity = activity;
        mReceiver = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("TIMER_ACTION");
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(mReceiver, filter);
        }

        return this;
    }

    /**
     * Unregisters only after init has set the activity. A second call, with the receiver already
     * gone, makes unregisterReceiver throw IllegalArgumentException.
     */
    public void onDestroy() {
        if (_activity != null) {
            _activity.unregisterReceiver(mReceiver);
        }
    }
}
