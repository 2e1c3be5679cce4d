package com.google.android.gms.games;

/** Stand-in for Play Games Services v2's sign-in state (no registry serves it); see PlayGames. */
public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
