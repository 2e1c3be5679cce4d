/*
 * Signs players into Play Games Services and passes their id, server auth code and name to the JS
 * event PGSLoginResult. init acts only on Google Play PC devices: it starts the SDK and, if the
 * player is already authenticated, runs the same server-access and player lookup that login uses.
 * toLogin goes through silentSignIn, which replays cached values once logged in. Otherwise it
 * initializes the SDK if needed and falls back to interactive sign-in. The static flags and cached
 * player values are shared by every path, and failures send cancel with a numbered err code.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

public class GooglePlayGamesHelper {
    private static Activity mainActiviy;
    /**
     * Lets silentSignIn skip SDK initialization when init has already done it.
     */
    public static boolean isGPSInited = false;
    /**
     * Set only after a successful login event was sent; silentSignIn then replays playerId,
     * serverAuthToken and playerName.
     */
    public static boolean isLogined = false;
    public static String playerId = "";

    public static void PGSDebug(String str) {
    }

    static void callbackToJSWithError(String error){
        PGSDebug("callbackToJSWithError...");
        JsInterface.callJsEvent("PGSLoginResult", new String[]{"cancel", "", "", error});
    }

    static void handleSignInResult(){
        PGSDebug("requestServerSideAccess start...");
        try {
            // Asks for a server auth code for the web client id without forcing a refresh token;
            // failures map to err_5 (thrown here), err_3 (thrown in the callback), err_2 (request
            // unsuccessful) and err_4 (player lookup).
            PlayGames.getGamesSignInClient(mainActiviy).requestServerSideAccess("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", false).addOnCompleteListener(task1 -> {
                        try {
                            PGSDebug("requestServerSideAccess:" + task1.isSuccessful());

                            if (task1.isSuccessful()) {
                                // The result of the access request is kept as serverAuthToken and
                                // replayed unchanged by later silentSignIn calls.
                                serverAuthToken = task1.getResult();
                                PGSDebug("serverAuthToken:" + serverAuthToken);

                                PlayGames.getPlayersClient(mainActiviy).getCurrentPlayer().addOnCompleteListener(task2 -> {
                                    try {
                                        // getResult throws if the player lookup failed, which
                                        // lands in the catch as err_4.
                                        Player player = task2.getResult();
                                        playerId = player.getPlayerId();
                                        playerName = player.getDisplayName();
                                        PGSDebug("playerId of PGS:" + playerId + ", " + playerName);

                                        JsInterface.callJsEvent("PGSLoginResult", new String[]{playerId, serverAuthToken, playerName});
                                        // The flag is set only after JS is notified, so a failure
                                        // above leaves the player logged out and a later login
                                        // runs the whole chain again.
                                        isLogined = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        PGSDebug("meet error 4...");
                                        callbackToJSWithError("err_4");
                                    }
                                });
                            } else {
                                PGSDebug("meet error 2...");
                                callbackToJSWithError("err_2");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PGSDebug("meet error 3...");
                            callbackToJSWithError("err_3");
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            PGSDebug("meet error 555...");
            callbackToJSWithError("err_5");
        }
    }

    static void init(Activity activity){
        try {
            PGSDebug("start checking PGS state...");

            mainActiviy = activity;
            Log.d("PGSDebug", "GooglePlayGamesHelper init...");

            //判断是否为google pc
            boolean isPC = DeviceHelper.getIsGooglePlayPC();
            Log.d("PGSDebug", "isPC:" + isPC);
            // On other devices init does nothing and SDK setup waits for silentSignIn.
            if (isPC) {
                PlayGamesSdk.initialize(mainActiviy.getApplicationContext());
                isGPSInited = true;

                //判断用户是否已经登录
                PlayGames.getGamesSignInClient(mainActiviy).isAuthenticated().addOnCompleteListener(task1 -> {
                            // A failed check counts as not authenticated, so init stays quiet
                            // instead of prompting.
                            boolean isAuthenticated = (task1.isSuccessful() && task1.getResult().isAuthenticated());
                            PGSDebug("isAuthenticated:" + isAuthenticated);

                            if (isAuthenticated) {
                                // A player already authenticated is logged in at startup, sending
                                // a PGSLoginResult event without a request from JS.
                                handleSignInResult();
                            }
                        }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Startup errors are only logged; JS is not notified.
            PGSDebug("meet error 11...");
        }
    }

    /**
     * After a successful login, resends the cached values without contacting the service.
     * Otherwise it uses existing authentication or starts the interactive signIn; if that fails,
     * JS gets err_6.
     */
    static void silentSignIn(){
        try {
            if (isLogined) {
                JsInterface.callJsEvent("PGSLoginResult", new String[]{playerId, serverAuthToken, playerName});
                return;
            }

            PGSDebug("start silentSignIn...");

            if (!isGPSInited) {
                // If init has not run, mainActiviy is null and this throws, which the catch below
                // reports as err_1.
                PlayGamesSdk.initialize(mainActiviy.getApplicationContext());
                isGPSInited = true;
            }

            GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mainActiviy);
            gamesSignInClient.isAuthenticated().addOnCompleteListener(task1 -> {
                        boolean isAuthenticated = (task1.isSuccessful() && task1.getResult().isAuthenticated());
                        PGSDebug("isAuthenticated:" + isAuthenticated);

                        if (isAuthenticated) {
                            handleSignInResult();
                        } else {
                            PGSDebug("do PGS signIn...");
                            // Reached both when the player is not authenticated and when the check
                            // itself failed.
                            gamesSignInClient.signIn().addOnCompleteListener(task2 -> {
                                        if (task2.isSuccessful()) {
                                            PGSDebug("signIn isSuccessful");
                                            handleSignInResult();
                                        } else {
                                            PGSDebug("signIn failed...");
                                            callbackToJSWithError("err_6");
                                        }
                                    }
                            );
                        }
                    }
            );

        } catch (Exception e) {
            e.printStackTrace();
            PGSDebug("meet error 1...");
            callbackToJSWithError("err_1");
        }
    }

    /**
     * Last player name and server auth code from handleSignInResult; both start empty.
     */
    public static String playerName = "";
    public static String serverAuthToken = "";
    static void toLogin(){
        // Login always goes through silentSignIn, so a login after a successful one only replays
        // the cached values.
        silentSignIn();
    }
}
