package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SafeDK ad-monitoring SDK's start hook (an ad service, not rebuilt): logs the call. */
public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getPackageName());
    }
}
