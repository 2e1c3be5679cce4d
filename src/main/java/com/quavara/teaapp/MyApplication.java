package com.quavara.teaapp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class MyApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/quavara/teaapp/MyApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        AppLifecycleHandler lifeCycleHandler = AppLifecycleHandler.getInstance();
        // Registered in onCreate so the counters see every activity from the first one onward.
        registerActivityLifecycleCallbacks(lifeCycleHandler);
    }
}
