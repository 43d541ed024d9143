/*
 * Runnable that refreshes the controller's player, first its state and then its views.
 */
package com.mivorio.dev628627.app632119;

final class PlayerRefreshRunnable implements Runnable {
    private final PlaybackController controller;

    PlayerRefreshRunnable(PlaybackController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.player.refreshState();
        controller.player.refreshViews();
    }
}
