package com.mivorio.dev628627.app632119;

import android.view.View;

/**
 * Each run flips blinkVisible and shows or hides blinkView, so repeated runs make it blink.
 */
final class PodcastBlinkRunnable implements Runnable {

    private final Podcast23705 podcast;

    PodcastBlinkRunnable(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        if (podcast.blinkView != null) {
            if (podcast.blinkVisible) {
                podcast.blinkView.setVisibility(View.VISIBLE);
            } else {
                podcast.blinkView.setVisibility(View.INVISIBLE);
            }
            podcast.blinkVisible = !podcast.blinkVisible;
        }
    }
}
