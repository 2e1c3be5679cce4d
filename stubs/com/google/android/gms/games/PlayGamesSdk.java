package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

/** Stand-in for Play Games Services v2's start call (no registry serves it): logs it. */
public final class PlayGamesSdk {
    public static void initialize(Context context) {
        Log.d("PlayGamesSdk", "initialize " + context.getPackageName());
    }
}
