/*
 * Handles Google account sign-in for the JS side and checks whether the Play Store is installed.
 * toLogin builds the sign-in client once, on the UI thread, and starts the sign-in screen with a
 * fixed request code. The activity must pass its results to onActivityResult, which matches that
 * code and sends id, ID token and email to the GoogleLoginResult event, or cancel with an error
 * code. Every step uses the activity stored by init.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class GoogleHelper {

    /**
     * Package name of the Play Store app, searched for among installed packages.
     */
    private final static String GooglePlayStorePackageNameNew = "com.android.vending";

    private static GoogleSignInClient mGoogleSignInClient;

    private static String LOGIN_CALLBACK_EVENT = "GoogleLoginResult";
    private static Activity       mainActiviy;
    /**
     * Request code tying the result seen in onActivityResult to the intent started in toLogin.
     */
    private static int RC_SIGN_IN = 354813244;

    // 通过已安装包列表判断是否装有Google Play
    public static Boolean checkGooglePlay(){
        // Without an activity nothing can be checked, so the store is assumed present.
        if(mainActiviy == null){
            return  true;
        }
        // Walks the installed packages, stopping at the first exact name match.
        List<PackageInfo> pakageList = mainActiviy.getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo item : pakageList) {
            if(item.packageName.equals(GooglePlayStorePackageNameNew)){
                DLog.log("GooglePlay finded");
                return  true;
            }
        }

        DLog.log("GooglePlay not found!!!!");
        return  false;
    }

    private static String  WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    static void init(Activity activity){
        mainActiviy = activity;
        Log.d("PGSDebug", "GoogleHelper123 init...");
    }

    static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // Google Sign In was successful
                DLog.log("account get");
                DLog.log("Email " + account.getEmail());
                DLog.log("ID " + account.getId());
                JsInterface.callJsEvent(LOGIN_CALLBACK_EVENT, new String[]{account.getId(), account.getIdToken(), account.getEmail()});

                // Clears the signed-in account once its values have been sent to JS.
                mGoogleSignInClient.signOut();
            } catch (ApiException e) {
                // Google Sign In failed, report the status code to js

                int code = e.getStatusCode();
                DLog.log("Google signInResult:failed code=" + code);
                // The Google status code becomes part of the error text, e.g. code 7 sends
                // "err_7".
                sendCancelEventToJS("err_" + code);
            }
        }
    }

    static void sendCancelEventToJS(String err){
        // Same four-entry failure shape as the Facebook login: "cancel", two empty strings, then
        // the error.
        JsInterface.callJsEvent(LOGIN_CALLBACK_EVENT, new String[]{"cancel", "", "", err});
    }

    static void toLogin(){
        if(mainActiviy != null){
            // Client creation and startActivityForResult run on the UI thread, so toLogin can be
            // called from another thread.
            mainActiviy.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The client is created on the first login and reused afterwards, asking
                        // for an ID token, the account id and the email.
                        if(mGoogleSignInClient == null){
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestIdToken(WEB_CLIENT_ID)
                                    .requestId()
                                    .requestEmail()
                                    .build();
                            mGoogleSignInClient = GoogleSignIn.getClient(mainActiviy, gso);
                        }

                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        mainActiviy.startActivityForResult(signInIntent, RC_SIGN_IN);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception while building the client or starting sign-in is reported
                        // as err_1.
                        sendCancelEventToJS("err_1");
                    }
                }
            });

        }else{
            // Before init there is no activity, so JS gets activity_null right away.
            sendCancelEventToJS("activity_null");
        }
    }
}
