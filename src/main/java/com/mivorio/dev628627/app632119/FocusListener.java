package com.mivorio.dev628627.app632119;

/**
 * A listener used for audio focus callbacks.
 */
public interface FocusListener {
    void onFocusGained();

    /**
     * canDuck is true when playback may go on at lower volume instead of pausing.
     */
    void onFocusLost(final boolean canDuck);
}
