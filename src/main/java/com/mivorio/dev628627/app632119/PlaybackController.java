package com.mivorio.dev628627.app632119;

/**
 * Holds a player whose state and views PlayerRefreshRunnable refreshes.
 */
final class PlaybackController {
    final RefreshablePlayer player;

    PlaybackController(RefreshablePlayer player) {
        this.player = player;
    }
}
