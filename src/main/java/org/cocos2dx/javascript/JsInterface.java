/*
 * Static bridge between the Cocos JavaScript layer and Android services. JavaScript calls these
 * static methods, and results or events go back as a script string that is evaluated on the GL
 * thread through Cocos2dxJavascriptJavaBridge. setApp must run first, because it stores the
 * activity, the Firebase Analytics handle and the Amplitude event list that most other methods
 * read. Ad calls go to the AppLovin managers, analytics go to Firebase and, for listed events, to
 * Amplitude, and settings or share screens are opened through startActivityWithBrandSafety. A
 * local log file is appended by writeLogToFile and sent by shareLogFile, and notification receipts
 * or clicks are posted to a server on a background thread.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.amplitude.api.Amplitude;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class JsInterface {
    private static final String TAG = "ContentValues";

    /**
     * _app and _fba stay null until setApp runs, so calls that use them fail before then.
     */
    private static AppActivity _app = null;
    private static FirebaseAnalytics _fba = null;

    /**
     * Holds the push token given to setDeviceToken; preSetDeviceToken copies it into Cocos local
     * storage.
     */
    private static String _deviceToken = null;

    /**
     * Event names that logEvent also sends to Amplitude. setApp fills it with two names, so every
     * other event goes only to Firebase.
     */
    static ArrayList<String> _amplitudeEventList = null;

    /**
     * Must run before the other methods here. Calling it again replaces the activity and analytics
     * handles and rebuilds the Amplitude list with the same two names.
     */
    public static void setApp(AppActivity app, FirebaseAnalytics fba) {
        _app = app;
        _fba = fba;
        _amplitudeEventList = new ArrayList<>();
        _amplitudeEventList.add("loading_time");
        _amplitudeEventList.add("tutorial_begin");
    }

    /**
     * Returns the versionName from the package manager, or null when the lookup throws.
     */
    public static synchronized String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Puts the method name and every map entry into one JSONObject and wraps it in parentheses, so
     * the text can serve as the argument list of a JavaScript call. For example, onGetPNPermission
     * with permission=1 yields ({"FUNCNAME":"onGetPNPermission","permission":"1"}). A data key
     * named FUNCNAME overwrites the method name. A null map or a JSON error makes it return null.
     */
    private static String buildStr(String method, Map<String, String> data) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("FUNCNAME", method);

            Set<Map.Entry<String, String>> entry = data.entrySet();
            Iterator<Map.Entry<String, String>> it = entry.iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> d = it.next();
                jsonObj.put(d.getKey(), d.getValue());
            }

            String argsStr = "";
            argsStr += "(";
            argsStr += jsonObj.toString();
            argsStr += ")";
            return argsStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, including forms such as 1e3 and NaN
     * as well as plain digits; null gives false.
     */
    public static boolean isNumeric(String str) {
        if (str == null) return false;
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Builds a comma-separated list of double-quoted strings, method first, and passes it to
     * EventsMgr.emit on the JavaScript side. For example, method win with args 1 and a becomes
     * "win","1","a". The arguments are inserted as they are, and a null array sends only the
     * method.
     */
    public static void callJsEvent(String method, String[] arg) {
        try {
            String message = "";
            message += "\"";
            message += method;
            message += "\"";
            if (arg != null) {
                for (int i = 0; i < arg.length; i++) {
                    message += ",\"";
                    message += arg[i];
                    message += "\"";
                }
            }
            DLog.log("msg:" + message);
            // The message is stored in the anonymous Runnable through setMessage before posting,
            // and the script is evaluated later from the GL thread queue.
            _app.runOnGLThread(new Runnable() {
                String message;

                public Runnable setMessage(String msg) {
                    message = msg;
                    return this;
                }

                @Override
                public void run() {
                    // When globalThis.EventsMgr is not defined yet, the guard skips the emit and
                    // the event is lost.
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if(globalThis.EventsMgr){globalThis.EventsMgr.emit(%s);}", message));
                }
            }.setMessage(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends data to the JavaScript function JavaToJs as one JSON object built by buildStr. When
     * buildStr returns null, nothing is posted.
     */
    public static void callJsMethod(String method, Map<String, String> data) {
        try {
            String msgStr = buildStr(method, data);
            if (msgStr == null) {
                System.out.println("msg is null skip...");
                return;
            }
            System.out.println("msg:" + msgStr);

            _app.runOnGLThread(new Runnable() {
                String message;

                public Runnable setMessage(String msg) {
                    message = msg;
                    return this;
                }

                @Override
                public void run() {
                    // When the script side has not defined JavaToJs, the guard makes this a no-op.
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("if(globalThis.JavaToJs){globalThis.JavaToJs(%s);}", message));
                }
            }.setMessage(msgStr));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setDeviceToken(String deviceToken) {
        _deviceToken = deviceToken;
    }

    public static String getDeviceToken() {
        Log.d(TAG, "fcm_notifications getDeviceToken: " + _deviceToken);
        return _deviceToken;
    }

    /**
     * Reads the token on the calling thread, then writes it into Cocos local storage under a fixed
     * key by evaluating a localStorage.setItem script on the GL thread.
     */
    public static void preSetDeviceToken() {
        try {
            String token = getDeviceToken();
            _app.runOnGLThread(new Runnable() {
                String token;

                public Runnable setToken(String t) {
                    token = t;
                    return this;
                }

                @Override
                public void run() {
                    String key = "miaocha_device_token";
                    DLog.log("fcm_notifications preSetDeviceToken:" + token);

                    // The token goes between single quotes as formatted by String.format, so a
                    // null token is stored as the text null.
                    String setItem = String.format("cc.sys.localStorage.setItem('%s','%s')", key, token);
                    DLog.log("fcm_notifications setItem:" + setItem);

                    Cocos2dxJavascriptJavaBridge.evalString(setItem);
                }
            }.setToken(token));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Showing the rewarded video is posted to the UI thread. The catch covers only the posting,
     * not failures inside the Runnable.
     */
    public static void showVideoAd() {
        try {
            _app.runOnUiThread(new Runnable() {
                public void run() {
                    AppLovinManager.getInstance().showRewardedVideo();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread, unlike the video and banner methods.
     */
    public static void showApplovinDebugger() {
        AppLovinSdk.getInstance(_app).showMediationDebugger();
    }

    public static boolean hasAd() {
        return AppLovinManager.getInstance().hasAd();
    }

    /**
     * Show and hide both go through runOnUiThread, which runs the Runnable at once when already on
     * the UI thread and posts it otherwise.
     */
    public static void showBanner() {
        _app.runOnUiThread(new Runnable() {
            public void run() {
                AppLovinBannerManager.getInstance().show();
            }
        });
    }

    public static void hideBanner() {
        _app.runOnUiThread(new Runnable() {
            public void run() {
                AppLovinBannerManager.getInstance().hide();
            }
        });
    }

    /**
     * params must be a JSON object string. A parse failure is caught, and then nothing is sent.
     * Numeric values containing a dot become doubles, other numeric values become longs, and
     * everything else becomes a string. For example, {"lv":"3","t":"1.5","n":"abc"} gives long 3,
     * double 1.5 and string "abc".
     */
    public static void logEvent(String eventName, String params) {
        try {
            Log.d("LOGEVENT:", eventName);
            Log.d("LOGEVENT params:", params);

            Bundle firebaseParams = new Bundle();
            JSONObject jo = new JSONObject(params);
            Iterator<String> iter = jo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = jo.getString(key);
                if (isNumeric(value)) {
                    if (value.contains(".")) {
                        double dv = Double.parseDouble(value);
                        firebaseParams.putDouble(key, dv);
                    } else {
                        long iv = Long.valueOf(value);
                        firebaseParams.putLong(key, iv);
                    }
                } else {
                    firebaseParams.putString(key, value);
                }
            }

            // For Amplitude
            if (_amplitudeEventList.contains(eventName)) {
                Amplitude.getInstance().logEvent(eventName, jo);
            }

            // An empty event name is logged under LOGERROR with its params instead of being sent
            // to Firebase. EnsureSetGAUserId runs before each Firebase event.
            if (!eventName.equals("")){
                Log.d(TAG, "EnsureSetGAUserId: 3 " + eventName);
                _app.EnsureSetGAUserId();
                _fba.logEvent(eventName, firebaseParams);
            } else {
                Log.d("LOGERROR", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the notification state to JavaScript as onGetPNPermission with permission 1 or 0.
     * Because hasPNPermission returns false on error, a failed check reports 0.
     */
    public static void checkPNPermission() {
        try {
            Map<String, String> data = new HashMap<String, String>();
            if (hasPNPermission()) {
                data.put("permission", "1");
            } else {
                data.put("permission", "0");
            }
            callJsMethod("onGetPNPermission", data);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the app's notification settings on the UI thread. If starting that screen throws, for
     * example when no activity handles the action, it opens the app details page from a package:
     * URI instead.
     */
    public static void requestPNPermission() {
        _app.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent();

                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, _app.getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, _app.getApplicationInfo().uid);

                    // These extras give the package and uid in the form NotificationHelper uses
                    // for API levels 21 to 25.
                    intent.putExtra("app_package", _app.getPackageName());
                    intent.putExtra("app_uid", _app.getApplicationInfo().uid);

                    startActivityWithBrandSafety(_app, intent);
                } catch (Exception e) {
                    e.printStackTrace();

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    Uri uri = Uri.fromParts("package", _app.getPackageName(), null);
                    intent.setData(uri);
                    startActivityWithBrandSafety(_app, intent);
                }
            }
        });
    }

    /**
     * True only when Google Play services reports SUCCESS; any other status or an exception gives
     * false.
     */
    public static boolean hasGMS() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_app) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads the app-wide notification switch from NotificationManagerCompat; an exception gives
     * false.
     */
    public static boolean hasPNPermission() {
        try {
            NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(_app);
            return mNotificationManagerCompat.areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requests review info first and launches the in-app review flow only when that request
     * succeeds. The outcome of the flow is only logged.
     */
    public static void requestAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(_app);
        Task<ReviewInfo> task = manager.requestReviewFlow();
        task.addOnCompleteListener(task1 -> {
            Log.d(TAG, "requestAppReview 111: ");
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();
                manager.launchReviewFlow(_app, reviewInfo).addOnCompleteListener(task2 -> {
                    Log.d(TAG, "requestAppReview 222: ");
                });
            } else {
                ReviewException reviewException = (ReviewException) task1.getException();
                Object errorCode = reviewException.getErrorCode();
                Log.d(TAG, "requestAppReview 333: ");
            }
        });

    }

    /**
     * Shares teaapplog.txt from the files directory through a chooser. Returns without any action
     * if writeLogToFile has never created the file.
     */
    public static void shareLogFile() {
        // 获取日志文件
        File logFile = new File(_app.getFilesDir(), "teaapplog.txt");
        if (!logFile.exists()) {
            return;
        }
        // The authority is the package name plus .fileprovider. It must match a FileProvider
        // declared for the app, or getUriForFile throws IllegalArgumentException.
        Uri fileUri = FileProvider.getUriForFile(_app, _app.getApplicationContext().getPackageName() + ".fileprovider", logFile);
        // 创建分享意图
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType("text/plain");
        // The read grant lets the chosen app open the content URI without file access of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityWithBrandSafety(_app, Intent.createChooser(shareIntent, "Share log file"));
    }

    /**
     * Appends one line per call to the file that shareLogFile sends: the local time as yyyy-MM-dd
     * HH:mm:ss, a space, then secondPart.
     */
    public static void writeLogToFile(String secondPart) {
        File logFile = new File(_app.getFilesDir(), "teaapplog.txt");
        try {
            // 创建文件
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            // 获取当前时间
            Calendar logTime = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String stringTime = formatter.format(logTime.getTime());

            // 写入日志
            FileWriter fileWritter = new FileWriter(logFile, true);
            BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
            // 打印日志时间
            bufferWritter.append(stringTime + " " + secondPart);
            bufferWritter.newLine();
            bufferWritter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the id from the static AppActivity.instance rather than _app, so it returns whatever
     * that instance holds in firebaseAppInstanceId.
     */
    public static String getGA4AppInstanceId() {
        return AppActivity.instance.firebaseAppInstanceId;
    }

    /**
     * Logs an errorAnd Firebase event with msg and stack. reportExceptionAmp sends the same pair
     * to Amplitude under the same event name.
     */
    public static void reportException(String msg, String stack) {
        try {
            Bundle firebaseParams = new Bundle();
            firebaseParams.putString("msg", msg);
            firebaseParams.putString("stack", stack);
            _fba.logEvent("errorAnd", firebaseParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportExceptionAmp(String msg, String stack) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("msg", msg);
            obj.put("stack", stack);
            Amplitude.getInstance().logEvent("errorAnd", obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one notification through NotificationUtil.notifyByAlarm. The time argument becomes
     * the description and extend becomes the trigger time, so extend must parse as a long or
     * parseLong throws NumberFormatException to the caller.
     */
    public static void sendNotification(final String title, final String content, final String time, final String extend) {

        Log.d("sendNotification", time);

        Map<Integer, NotificationItem> map = new HashMap<>();
        Calendar c = Calendar.getInstance(); //获取当前时间

        NotificationItem notificationItem = new NotificationItem();
        // The id is the current second of the minute, 0 to 59. The map passed on holds only this
        // one item.
        notificationItem.id = c.get(Calendar.SECOND);
        notificationItem.title = title;
        notificationItem.content = content;
        notificationItem.description = time;
        notificationItem.extra = "";
        notificationItem.triggerTime = Long.parseLong(extend);
        notificationItem.activityClass = _app.getClass();
        map.put(notificationItem.id, notificationItem);

        NotificationUtil.notifyByAlarm(_app, map);
    }

    /**
     * Runs on a new thread so the network call stays off the caller's thread. For example, clicked
     * true, uid 42 and noti_log_id 7 give the server base followed by
     * public/clickedNotification?uid=42&noti_log_id=7.
     */
    public static void sendNotiEventToOurServer(String noti_log_id, boolean clicked) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String data = "";
                    String path = clicked ? "public/clickedNotification" : "public/receivedNotification";
                    String uid = Cocos2dxLocalStorage.getItem("storage_userid");
                    // A missing stored user id is sent as an empty uid value.
                    if (uid == null) uid = "";
                    data += URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(uid, "UTF-8");
                    data += "&" + URLEncoder.encode("noti_log_id", "UTF-8") + "=" + URLEncoder.encode(noti_log_id, "UTF-8");

                    // The teaapp.serverUrl system property overrides AppConsts.SERVER_URL. The
                    // base must end with a slash, because the path is appended to it directly.
                    String urlStr = System.getProperty("teaapp.serverUrl", AppConsts.SERVER_URL) + path + "?" + data;
                    String logMsg = "fcm_notifications：urlStr: " + urlStr;
                    Log.e(TAG, logMsg);

                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // The parameters go in the query string. The output stream is opened and
                    // closed at once, so the POST has an empty body.
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Only a connect timeout is set here; reading the response has no timeout set
                    // in this code.
                    conn.setConnectTimeout(30000);
                    OutputStream os = conn.getOutputStream();
                    os.close();

                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer responseBuffer = new StringBuffer();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        responseBuffer.append(line);
                    }
                    in.close();
                    logMsg = "fcm_notifications：response " + responseBuffer.toString();
                    Log.e(TAG, logMsg);
                    Log.e(TAG, "fcm_notifications: Response Code: " + conn.getResponseCode());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Also on an error status, where reading the response throws.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Delegates to AppActivity.instance, not _app.
     */
    public static void setPaidUser() {
        AppActivity.instance.SetPaidUser();
    }

    // Starts the activity through SafeDK's brand-safety click detection; a null intent is ignored.
    public static void startActivityWithBrandSafety(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
        activity.startActivity(intent);
    }
}
