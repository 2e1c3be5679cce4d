package com.quavara.teaapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app, as a device does it: Robolectric has created the
 * application; this turns on Analytics' verbose log, as adb would, grants the normal permissions that install grants, lets the app bind its own
 * measurement service, creates the manifest's content providers, launches SplashActivity as the
 * launcher would, lets its second pass and starts and resumes the activity it asked for.
 */
public class Host {
    public static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.setLoggable("FA", Log.VERBOSE); // adb shell setprop log.tag.FA VERBOSE
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK);
        ComponentName measurement = new ComponentName(app, AppMeasurementService.class.getName());
        Intent bind = new Intent("com.google.android.gms.measurement.START").setComponent(measurement);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, measurement,
                Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind));
        PackageManager pm = app.getPackageManager();
        for (ProviderInfo p : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** Starts from the launcher; extras, when given, are a tapped notification's. */
    public static Activity launch(Intent extras) throws Exception {
        boot();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) intent.putExtras(extras);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return start(shadowOf(splash).getNextStartedActivity());
    }

    /** Starts and resumes the activity that an intent names, as the system does. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** What the log holds under a tag, e.g. the stand-ins' "UnityPlayer" and "Cocos2dxJavascriptJavaBridge". */
    public static List<String> logs(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /** Lets the main looper and the libraries' own threads run until a log line under tag holds text (60 s at most). */
    public static boolean await(String tag, String text) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (String line : logs(tag)) if (line.contains(text)) return true;
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return false;
    }

    /**
     * Checks that the app's notification settings were opened, then leaves only the app details
     * screen able to open, as on a device without that settings screen; returns its intent.
     */
    public static Intent notificationSettingsOpened(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        Assert.assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        Assert.assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.android.settings";
        screen.activityInfo.name = "AppDetails";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, screen);
        return details;
    }
}
