package com.quavara.teaapp;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.safedk.android.utils.Logger;

import org.cocos2dx.javascript.AppActivity;

import top.niunaijun.pushnews.Newsoogm;

/**
 * Launch screen that shows an image, then opens AppActivity and finishes itself. It also records
 * which notification was tapped to open the app.
 */
public class SplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int AUTO_HIDE_DELAY_MILLIS = 1000;   // 啟動畫面的顯示時間 (毫秒)

    private final Handler mHideHandler = new Handler();

    // 這段程式透過 postdelayed() 來呼叫 hide() 方法，在一段時間後要關閉此頁面
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // Schedules a call to hide() in delay milliseconds, canceling any
    // previously scheduled calls.
    private void delayedHide(int delayMillis) {
        // Cancelling first leaves at most one pending hide. A repeated call restarts the delay
        // instead of launching AppActivity twice.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    // 這個方法會在 mHideRunnable 中呼叫，會跳至主要頁面(AppActivity)
    private void hide() {
        Intent mainIntent = new Intent(this, AppActivity.class);
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so pressing Back in AppActivity does
        // not return here.
        finish();


        // Must come after startActivity and finish to replace the default transition.
        overridePendingTransition(0, 0); // 過場動畫的效果，0 是沒有效果 (不閃爍)
    }

    private void showSplash() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.splash_slogan_with_bg);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addContentView(imageView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Newsoogm.supoortsystem(this);
        Newsoogm.supoortsystem(this);
        super.onCreate(savedInstanceState);



        // Any failure reading the extras is only logged, and the splash is still shown.
        try {
            Intent intent=getIntent();

            //check if splash opened by click noti box. or just normal app start
            String notiLogId =  intent.getStringExtra("notiLogId");

            // Only a notification tap supplies notiLogId. A missing notiType is stored as an empty
            // string so both keys are always written together.
            if(notiLogId != null)
            {
                Log.d("ContentValues", "fcm_notifications Splash get noti click: " + notiLogId);

                String notiType =  intent.getStringExtra("notiType");
                if(notiType == null) {
                    notiType = "";
                }

                SharedPreferences.Editor editor = this.getSharedPreferences("noti_data", Context.MODE_PRIVATE).edit();
                editor.putString("pushNotiInfo_logId", notiLogId);
                editor.putString("pushNotiInfo_type", notiType);
                editor.apply();
                editor.commit();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        showSplash();
        delayedHide(AUTO_HIDE_DELAY_MILLIS); // 顯示後，會使用 hide() 方法關閉此啟動頁面
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A splash closed before the delay ends (Back) must not open AppActivity afterwards.
        mHideHandler.removeCallbacks(mHideRunnable);
        super.onDestroy();
    }

    private void sendTestNotification(String title, String content, String type, String logId) {



        // Tapping the notification reopens this activity with the same extras that onCreate reads.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("notiType", type);
        intent.putExtra("notiLogId", logId);

        // FLAG_UPDATE_CURRENT swaps in the new extras when a pending intent with request code 0
        // already exists. FLAG_IMMUTABLE is required when targeting Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                flags);


        String channelId = getString(R.string.notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.icon) // 使用自訂圖示
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_name);
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }



        // A fixed ID of 0 means each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
