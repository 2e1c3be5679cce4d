package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's Java side (the engine is not rebuilt here). A message for the C#
 * game object is written to the log under the tag "UnityPlayer", as "object.method: message".
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
