/*
 * Each run flips the episode's current-time text between visible and invisible, so posting it
 * repeatedly makes the time blink.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class EpisodeBlinkRunnable implements Runnable {
    private final Podcast23704_Episode episode;

    EpisodeBlinkRunnable(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            if (episode.timeVisible) {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            } else {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }

            // Flipped after use, so the next run shows the opposite state.
            episode.timeVisible = !episode.timeVisible;
        }
    }
}
