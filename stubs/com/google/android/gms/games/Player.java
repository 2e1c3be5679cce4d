package com.google.android.gms.games;

/** Stand-in for Play Games Services v2's player (no registry serves it); see PlayGames. */
public interface Player {
    String getPlayerId();

    String getDisplayName();
}
