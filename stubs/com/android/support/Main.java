package com.android.support;

import android.content.Context;
import android.util.Log;

/** Stand-in for an outside start hook that no registry serves: logs that it was started. */
public class Main {
    public static void Start(Context context) {
        Log.d("Main", "Start " + context.getPackageName());
    }
}
