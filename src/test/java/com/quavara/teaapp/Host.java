package com.quavara.teaapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app, as a device does it: Robolectric has created the
 * application; this creates the manifest's content providers, launches SplashActivity as the
 * launcher would, lets its second pass and starts and resumes the activity it asked for.
 */
public class Host {
    public static void createProviders() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ProviderInfo p : pm.getPackageInfo("com.quavara.teaapp", PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /** Starts from the launcher; extras, when given, are a tapped notification's. */
    public static Activity launch(Intent extras) throws Exception {
        createProviders();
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
}
