/*
 * Logs each key and value of a Bundle, recursing into values whose class is exactly Bundle so
 * nested extras print too; a null bundle logs one message.
 */
package com.quavara.teaapp;

import android.os.Bundle;
import android.util.Log;

public class Utils {
    public static String TAG = "Utils";
    public static void PrintBundle( Bundle bundle ) {
        if (bundle == null) {
            Log.d(TAG, "fcm_notifications: No extras in bundle" );
            return;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null && value.getClass() == Bundle.class) {
                Log.d(TAG, "fcm_notifications: bundleExtras: " + key + " : is Bundle");
                PrintBundle((Bundle) value);
            } else {
                Log.d(TAG, "fcm_notifications: bundleExtras: " + key + " : " + value);
            }
        }
    }
}
