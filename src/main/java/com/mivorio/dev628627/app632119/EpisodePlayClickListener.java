package com.mivorio.dev628627.app632119;

import android.view.View;

/**
 * Starts playback with the episode's playerType, then sends a Play analytics event.
 */
final class EpisodePlayClickListener implements View.OnClickListener {
    private final Podcast23704_Episode episode;

    EpisodePlayClickListener(Podcast23704_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public final void onClick(View v) {
        Podcast23704_Episode.startPlayback(episode, episode.playerType);
        
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast23704");
    }
}
