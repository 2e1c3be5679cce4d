package com.quavara.teaapp;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: mvn -q test -Dtest=Start -Drobolectric.logging=stdout [-Dstart=unity]
 * [-DnotiLogId=ID -DnotiType=T]. Starts the app from its launcher (or the Unity game activity); the
 * log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        if ("unity".equals(System.getProperty("start"))) {
            Host.boot();
            System.out.println("started " + Host.start(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)));
            return;
        }
        Intent extras = new Intent();
        if (System.getProperty("notiLogId") != null) {
            extras.putExtra("notiLogId", System.getProperty("notiLogId")).putExtra("notiType", System.getProperty("notiType"));
        }
        System.out.println("started " + Host.launch(extras));
    }
}
