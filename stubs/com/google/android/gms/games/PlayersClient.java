package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/** Stand-in for Play Games Services v2's players client (no registry serves it); see PlayGames. */
public interface PlayersClient {
    Task<Player> getCurrentPlayer();
}
