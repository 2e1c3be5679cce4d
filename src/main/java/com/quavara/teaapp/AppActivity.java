/*
 * Unity host activity that exposes itself through a static field while alive, initializes
 * notification and Google helpers on creation, and notifies the notification helper on each
 * resume.
 */
package com.quavara.teaapp;

import android.os.Bundle;

import com.android.support.Main;
import com.quavara.teaapp.notification.NotificationHelper;
import com.unity3d.player.UnityPlayerActivity;

public class AppActivity extends UnityPlayerActivity {
	private static final String TAG = "AppActivity";
	
	public static AppActivity instance;

    @Override protected void onCreate(Bundle savedInstanceState) {
    			Main.Start(this);

        // Set before super.onCreate, so instance is already non-null while the Unity superclass
        // creates itself.
        instance = this;
        super.onCreate(savedInstanceState);
        
		NotificationHelper.init(this);
		GoogleCredentialHelper.init(this);
		GooglePlayGamesHelper.init(this);
    }
    
    @Override
    protected void onDestroy() {
    	// Cleared on destroy, so callers of instance must handle null.
    	instance = null;
    	super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
		NotificationHelper.OnResume();
    }
}
