package org.cocos2dx.javascript;

public class DeviceHelper {
    /**
     * True only when the package manager reports the Google Play Games on PC feature.
     */
    public static boolean getIsGooglePlayPC() {
        return AppActivity.instance.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }
}
