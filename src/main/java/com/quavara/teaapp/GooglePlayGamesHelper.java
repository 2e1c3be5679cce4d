/*
 * Signs the player in to Play Games, gets a server auth code and the current player, and reports
 * to Unity as a "PGSLoginResult" event. Static fields are shared state: isGPSInited guards
 * one-time SDK start, and isLogined with the cached playerId, serverAuthToken and playerName lets
 * later logins replay success. init starts the SDK at launch only where DeviceHelper's feature
 * check passes and, if already authenticated, runs handleSignInResult. toLogin goes through
 * silentSignIn, which falls back to an explicit sign-in. Success sends "1", ID, auth code and
 * name; failure sends "0" and a message.
 */
package com.quavara.teaapp;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;

public class GooglePlayGamesHelper {
    private static Activity mainActiviy;
    public static String playerId = "";
    public static String serverAuthToken = "";
    public static String playerName = "";
    public static boolean isLogined = false;
    public static boolean isGPSInited = false;
    public static void PGSDebug( String msg)
    {
        Log.d("PGSDebug",msg);
    }

    /**
     * Sends the failure form of the same event: "0", the message and two empty slots.
     */
    static void callbackToJSWithError(String errorinfo)
    {
        PGSDebug("callbackToJSWithError...");
        JavaInterface.callCSharpEvent("PGSLoginResult", new String[]{"0", errorinfo, "", ""});
    }

    /**
     * Chains two async calls, server auth code then current player; the success event and
     * isLogined happen only after both succeed. Messages: 555 if starting the request throws, 2 if
     * the code request fails, 3 if its listener throws, 4 if the player fetch fails or throws.
     */
    static void handleSignInResult() {
        PGSDebug("requestServerSideAccess start...");
        try {
            PlayGames.getGamesSignInClient(mainActiviy)
                    .requestServerSideAccess("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", false)
                    .addOnCompleteListener(
                    (task) -> {
                        try {
                            PGSDebug("requestServerSideAccess:" + task.isSuccessful());
                            if (task.isSuccessful()) {
                                // Stored before the player fetch, so it stays cached even if that
                                // fetch fails.
                                serverAuthToken = task.getResult();
                                PGSDebug("serverAuthToken:" + serverAuthToken);
                                PlayGames.getPlayersClient(mainActiviy).getCurrentPlayer().addOnCompleteListener(
                                        (task2) -> {
                                            try {
                                                // getResult throws when the player task failed,
                                                // which lands in the catch below.
                                                Player result = task2.getResult();
                                                playerId = result.getPlayerId();
                                                playerName = result.getDisplayName();
                                                PGSDebug("playerId of PGS:" + playerId + ", " + playerName);
                                                JavaInterface.callCSharpEvent("PGSLoginResult", new String[]{"1", playerId, serverAuthToken, playerName});
                                                // Set only after the event, so later silentSignIn
                                                // calls replay these values.
                                                isLogined = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                PGSDebug("meet error 4...");
                                                callbackToJSWithError("meet error 4...");
                                            }
                                        }
                                );
                            } else {
                                PGSDebug("meet error 2...");
                                callbackToJSWithError("meet error 2...");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PGSDebug("meet error 3...");
                            callbackToJSWithError("meet error 3...");
                        }
                    }
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PGSDebug("meet error 555...");
            callbackToJSWithError("meet error 555...");
        }
    }

    /**
     * mainActiviy is stored on every device, but the SDK starts here only when the feature check
     * passes; elsewhere silentSignIn starts it. An already-authenticated player is loaded without
     * any Unity request, and an exception here is only logged.
     */
    public static void init(Activity activity)
    {
        try {
            PGSDebug("start checking PGS state...");
            mainActiviy = activity;
            Log.d("PGSDebug", "GooglePlayGamesHelper init...");
            boolean isPC =  DeviceHelper.getIsGooglePlayPC();
            Log.d("PGSDebug", "isPC:" + isPC);
            if(isPC)
            {
                PlayGamesSdk.initialize(mainActiviy.getApplicationContext());
                isGPSInited = true;
                PlayGames.getGamesSignInClient(mainActiviy).isAuthenticated().addOnCompleteListener(
                        (task) -> {
                            // Checking isSuccessful first makes a failed check count as not
                            // authenticated instead of throwing from getResult.
                            boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                            PGSDebug("isAuthenticated:" + isAuthenticated);
                            if (isAuthenticated) {
                                handleSignInResult();
                            }
                        }
                );
            }
        }
        catch (Exception e) {
                e.printStackTrace();
                PGSDebug("meet error 11...");
            }
    }

    /**
     * A logged-in session replays the cached success event without any new request. Otherwise it
     * falls back to an explicit sign-in. If that sign-in fails, "signIn failed..." is sent.
     */
    static void silentSignIn() {
        try {
            if (isLogined) {
                JavaInterface.callCSharpEvent("PGSLoginResult", new String[]{"1", playerId, serverAuthToken, playerName});
                return;
            }
            PGSDebug("start silentSignIn...");
            // init may already have started the SDK on devices that passed its check.
            if (!isGPSInited) {
                PlayGamesSdk.initialize(mainActiviy.getApplicationContext());
                isGPSInited = true;
            }
            GamesSignInClient pgsClient = PlayGames.getGamesSignInClient(mainActiviy);
            pgsClient.isAuthenticated().addOnCompleteListener(
                    (task) -> {
                        boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                        PGSDebug("isAuthenticated:" + isAuthenticated);
                        if (isAuthenticated) {
                            handleSignInResult();
                        } else {
                            PGSDebug("do PGS signIn...");
                            // A successful interactive sign-in rejoins handleSignInResult like an
                            // already-authenticated player.
                            pgsClient.signIn().addOnCompleteListener(
                                    (task2) -> {
                                        if (task2.isSuccessful()) {
                                            PGSDebug("signIn isSuccessful");
                                            handleSignInResult();
                                        } else {
                                            PGSDebug("signIn failed...");
                                            callbackToJSWithError("signIn failed...");
                                        }
                                    }
                            );
                        }
                    }
            );
        } catch (Exception e) {
            // Only synchronous failures land here, such as mainActiviy still null because init
            // never ran; async errors are handled in the listeners.
            e.printStackTrace();
            PGSDebug("meet error 1...");
            callbackToJSWithError("meet error 1...");
        }
    }

    static void toLogin(){
        silentSignIn();
    }

}
