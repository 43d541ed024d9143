/*
 * Click listener that starts the episode in its current playerType mode and records a play event
 * for analytics.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class EpisodePlayClickListener implements View.OnClickListener {
    private final Podcast23704_Episode episode;

    EpisodePlayClickListener(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; this behaves like the one-argument constructor.
     */
    EpisodePlayClickListener(Podcast23704_Episode episode, byte unused) {
        this(episode);
    }
    
    @Override
    public final void onClick(View v) {
        Podcast23704_Episode.playInMode(episode, episode.playerType);
        
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast23704");
    }
}
