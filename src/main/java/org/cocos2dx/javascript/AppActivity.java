/*
 * Runs the Cocos game activity. onCreate publishes this activity in a static field and hands it,
 * with the Analytics handle, to JsInterface. It then starts the ad, notification, sign-in and
 * messaging helpers. Two asynchronous callbacks later fill in the push token and the Analytics app
 * instance id, so neither exists until its task finishes. Resume is forwarded to the billing
 * helper, activity results go to the Facebook and Google helpers, and destroy tears down the
 * notification helper. EnsureSetGAUserId and SetPaidUser tag the Analytics user.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

/**
 * The Cocos game activity that SplashActivity opens. On create it joins the helpers that the
 * game's JS reaches through JsInterface.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    private static final String AMPLITUDE_API_KEY = "YOUR_AMPLITUDE_API_KEY";

    /**
     * Assigned only in onCreate, and nothing in this class resets it.
     */
    public static AppActivity instance;

    /**
     * Stays empty until the getAppInstanceId task succeeds, and stays empty if that task fails.
     */
    public String firebaseAppInstanceId = "";

    private FirebaseAnalytics mFirebaseAnalytics;
    private NotificationHelper notificationHelper;
    private boolean isGAUserIdSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any helper starts, so a helper that reads instance during its init sees
        // this activity.
        instance = this;

        // Created before JsInterface.setApp because that call receives the handle.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        JsInterface.setApp(this, mFirebaseAnalytics);
        Amplitude.getInstance().initialize(this, AMPLITUDE_API_KEY);

        AppLovinManager.getInstance().init(this);
        AppLovinBannerManager.getInstance().init(this);

        notificationHelper = new NotificationHelper().init(this);

        FacebookHelper.init(this);
        GoogleHelper.init(this);
        GooglePlayGamesHelper.init(this);

        // The token arrives asynchronously. On failure it is only logged, and JsInterface never
        // gets a token from this start.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "fcm_notifications Fetching FCM registration token failed", task.getException());
                return;
            }
            JsInterface.setDeviceToken(task.getResult());
            JsInterface.preSetDeviceToken();
        });

        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                firebaseAppInstanceId = task.getResult();
            } else {
                Log.w(TAG, "getAppInstanceId failed", task.getException());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BillingHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        // The helper is torn down before super.onDestroy, while the activity is still intact.
        notificationHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper.onActivityResult(requestCode, resultCode, data);
        GoogleHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the Analytics user id once, as soon as the game has stored its user id.
     */
    public void EnsureSetGAUserId() {
        // After the first successful set, later calls return here at once. A missing or empty
        // stored id leaves the flag false, so a later call can try again.
        if (isGAUserIdSet) {
            return;
        }
        String userId = Cocos2dxLocalStorage.getItem("storage_userid");
        if (userId == null || userId.isEmpty()) {
            return;
        }
        mFirebaseAnalytics.setUserId(userId);
        isGAUserIdSet = true;
    }

    public void SetPaidUser() {
        mFirebaseAnalytics.setUserProperty("paid_user", "1");
    }
}
