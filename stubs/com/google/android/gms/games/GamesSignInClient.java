package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/** Stand-in for Play Games Services v2's sign-in client (no registry serves it); see PlayGames. */
public interface GamesSignInClient {
    Task<AuthenticationResult> isAuthenticated();

    Task<AuthenticationResult> signIn();

    Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken);
}
