/*
 * Static bridge called from Unity C#: each entry method forwards to a helper, and callCSharpEvent
 * carries asynchronous results back. Login methods return immediately; their outcome arrives later
 * as an event.
 */
package com.quavara.teaapp;

import android.content.pm.PackageManager;
import android.util.Log;

import com.quavara.teaapp.notification.NotificationHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;

public class JavaInterface {
    public static String TAG = "JavaInterface";
    public static void signInPGS()
    {
        GooglePlayGamesHelper.toLogin();
    }
    public static void signInGoogle() throws PackageManager.NameNotFoundException, JSONException {
        GoogleCredentialHelper.toLogin();
    }

    public static String  getPGSPlayerName()
    {
        return GooglePlayGamesHelper.playerName;
    }

    public static String  getDeviceId()
    {
        return DeviceHelper.getDeviceId();
    }

    public static String[]  appUserEventLogInfor()
    {
        return DeviceHelper.userEventLogInfor();
    }

    /**
     * For example ("PGSLoginResult", {"0","signIn failed...","",""}) is sent to
     * PlatformManager.OnGetNativeEvent as ["PGSLoginResult","0","signIn failed...","",""].
     */
    public static void callCSharpEvent(String  eventName, String[] eventArgs)
    {
        JSONArray jsonArray =new JSONArray();
        jsonArray.put(eventName);
        for (String arg:eventArgs){
            jsonArray.put(arg);
        }
        String jsonStr = jsonArray.toString();
        Log.e(JavaInterface.TAG,"callCSharpEvent:"+jsonStr);
        UnityPlayer.UnitySendMessage("PlatformManager","OnGetNativeEvent",jsonStr);
    }

    public static void checkIfHasPNPermission() {
        NotificationHelper.checkIfHasPNPermission();
    }

    public static String getDeviceToken() {
        String token = NotificationHelper.getDeviceToken();
        Log.d(TAG,"fcm_notifications getDeviceToken: " + token);
        return token;
    }

    public static void launchPNPermissionSettings() {
        NotificationHelper.launchPNPermissionSettings();
    }
}
