package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

/** Stand-in for the SafeDK ad-monitoring SDK's click detection (an ad service, not rebuilt): logs the click. */
public class BrandSafetyUtils {
    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d("SafeDK", "detectAdClick " + sdkPackage + " " + intent);
    }
}
