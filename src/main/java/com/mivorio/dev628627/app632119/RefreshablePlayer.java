package com.mivorio.dev628627.app632119;

/**
 * A player that reads its state again and redraws the views showing it.
 */
interface RefreshablePlayer {
    void refreshState();

    void refreshViews();
}
