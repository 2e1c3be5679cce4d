/*
 * Writes a debug message to the Android log under the fixed tag DLog.
 */
package com.quavara.teaapp;

import android.util.Log;

public class DLog {
    private static final String TAG = "DLog";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
