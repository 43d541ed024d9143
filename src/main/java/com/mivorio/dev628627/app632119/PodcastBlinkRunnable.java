/*
 * Each run flips Podcast23705's current-time view between visible and invisible, so posting it
 * repeatedly makes the time blink.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class PodcastBlinkRunnable implements Runnable {

    private final Podcast23705 podcast;

    PodcastBlinkRunnable(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (podcast.timeCurrentView != null) {
            if (podcast.timeVisible) {
                podcast.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                podcast.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // Flipped after use, so the next run shows the opposite state.
            podcast.timeVisible = !podcast.timeVisible;
        }
    }
}
