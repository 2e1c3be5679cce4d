/*
 * Runs Sign in with Google through Credential Manager and reports the outcome to Unity as a
 * "GoogleLoginResult" event. init must run first, since it stores the activity and creates the
 * credentialManager that toLogin and signOut use. The response handler decodes the ID token
 * payload, reads its "sub" claim and sends "1", that ID, the raw token and the given name.
 * Failures send "0" with a code: err_3 when the request fails, err_2 for another credential type,
 * err_1 when parsing fails.
 */
package com.quavara.teaapp;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

public class GoogleCredentialHelper {
    private static String TAG="GoogleCredentialHelper";
    private static Activity mainActiviy;
    private static String WEB_CLIENT_ID  = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private static String LOGIN_CALLBACK_EVENT = "GoogleLoginResult";

    private static CredentialManager credentialManager ;
    // One callback thread for every login and sign-out, so repeated calls add no threads.
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Before this runs, credentialManager and mainActiviy are null, so toLogin and signOut would
     * fail.
     */
    static void init(Activity activity) {
        mainActiviy = activity;
        DLog.log( "GoogleCredentialHelper init...");
        credentialManager = CredentialManager.create(mainActiviy);
    }

    /**
     * The callbacks run on the shared single-thread executor. Any error ends in "err_3".
     */
    static void toLogin() throws PackageManager.NameNotFoundException, JSONException {

        // Each request carries its own freshly generated nonce.
        GetSignInWithGoogleOption gidcOptions = new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                .setNonce(generateNonce())
                .build();
        GetCredentialRequest signInRequest = new GetCredentialRequest.Builder()
                .addCredentialOption(gidcOptions)
                .build();
        // Returns at once; the result arrives later on the single-thread executor, not the UI
        // thread, and the null cancellation signal means it cannot be cancelled from here.
        credentialManager.getCredentialAsync(
                mainActiviy,
                signInRequest,
                null,
                executor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        handleGetCredentialResponse(getCredentialResponse);
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        Log.e(TAG, "Error getting credential", e);
                        // Every request error, including the user dismissing the picker, is
                        // reported as err_3.
                        sendCancelEventToCSharp("err_3");
                    }
                }
        );
    }

    /**
     * Neither success nor failure sends an event to Unity, so callers get no completion signal.
     */
    static void signOut() throws PackageManager.NameNotFoundException {
        credentialManager.clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                executor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        mainActiviy.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }


                    @Override
            public void onError(@NonNull ClearCredentialException e) {
            }
        });
    }

    private static void handleGetCredentialResponse(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        // The token's middle segment is the payload; a token with fewer than two segments or a
        // payload without "sub" throws and is reported as err_1.
        if (credential instanceof CustomCredential &&
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
            try {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                String[] parts = googleIdTokenCredential.getIdToken().split("\\.");
                byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                JSONObject jsonObject  =  new JSONObject(new String(decodedBytes, StandardCharsets.UTF_8));
                // "sub" claim of the ID token payload identifies the user
                String uniqueIdentifier = (String) jsonObject.get("sub");
                Log.e(TAG,"uniqueIdentifier:"+uniqueIdentifier);

                String idToken = googleIdTokenCredential.getIdToken();
                String givenName =googleIdTokenCredential.getGivenName();
                // Slot order is success flag, user ID, raw ID token, given name.
                JavaInterface.callCSharpEvent(LOGIN_CALLBACK_EVENT, new String[]{"1", uniqueIdentifier, idToken, givenName});

            } catch (Exception e) {
                Log.e(TAG, "Failed to parse Google ID token response", e);
                sendCancelEventToCSharp("err_1");
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.e(TAG, "Unexpected credential type");
            sendCancelEventToCSharp("err_2");
        }
    }
    private static String generateNonce() {
        SecureRandom random = new SecureRandom();
        // 32 bytes encode to 44 Base64 characters, ending in one '=' pad.
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String nonce = Base64.encodeToString(bytes, Base64.DEFAULT);
        return nonce;
    }

    /**
     * Keeps the four-slot shape of the success event.
     */
    static void sendCancelEventToCSharp(String  errInfo){
        JavaInterface.callCSharpEvent(LOGIN_CALLBACK_EVENT, new String[]{"0", errInfo, "", ""});
    }


}
