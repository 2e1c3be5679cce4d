package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games Services v2 (a sign-in service that no registry serves). It keeps the
 * device's Play Games account: signed out, unless a test's own call to signInPlayer puts a player
 * there. A null server auth code makes the server-side access step fail.
 */
public final class PlayGames {
    private static Player player;
    private static String serverAuthCode;

    public static void signInPlayer(final String playerId, final String displayName, String authCode) {
        player = new Player() {
            public String getPlayerId() { return playerId; }
            public String getDisplayName() { return displayName; }
        };
        serverAuthCode = authCode;
    }

    public static void signOut() {
        player = null;
        serverAuthCode = null;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient() {
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(player != null));
            }

            public Task<AuthenticationResult> signIn() {
                if (player == null) {
                    return Tasks.forException(new IllegalStateException("no Play Games account on this device"));
                }
                return Tasks.forResult(new AuthenticationResult(true));
            }

            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                if (player == null || serverAuthCode == null) {
                    return Tasks.forException(new IllegalStateException("server-side access refused for " + serverClientId));
                }
                return Tasks.forResult(serverAuthCode);
            }
        };
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient() {
            public Task<Player> getCurrentPlayer() {
                if (player == null) {
                    return Tasks.forException(new IllegalStateException("not signed in"));
                }
                return Tasks.forResult(player);
            }
        };
    }
}
