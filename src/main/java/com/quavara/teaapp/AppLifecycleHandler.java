package com.quavara.teaapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started and resumed activities app-wide rather than tracking one activity. The next
 * activity starts before the previous one stops, so the count stays above zero during a switch.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static AppLifecycleHandler instance;
    private final String DebugName = "fcm_notifications";

    private boolean isVisible = false;
    private boolean isInForeground = false;
    private int resumed;
    private int started;

    // Singleton: use getInstance()
    private AppLifecycleHandler() {}

    public static AppLifecycleHandler getInstance() {
        // Created lazily on first call, with no locking.
        return (instance == null) ? instance = new AppLifecycleHandler() : instance;
    }

    public static boolean isApplicationInForeground() {
        // Reads the counter rather than isInForeground, so the answer always matches the current
        // count.
        return getInstance().resumed > 0;
    }

    public static boolean isApplicationVisible() {
        return getInstance().started > 0;
    }

    private void setForeground(boolean forground) {
        // Checking changes
        if ( isInForeground == forground ) {
            return;
        }
        // Apply changes
        isInForeground = forground;
    }

    private void setVisible(boolean visible) {
        // Checking changes
        if ( isVisible == visible ) {
            return;
        }
        isVisible = visible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Increments before comparing: the first start gives 1 > 0, so it counts as visible.
        setVisible( ++started > 0);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setForeground( ++resumed > 0);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setForeground( --resumed > 0);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        setVisible( --started > 0);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}


}
