/*
 * Click listener that pauses playback on the Podcast23704_Episode screen it was built with.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class EpisodeActionClickListener implements View.OnClickListener {
    private final Podcast23704_Episode episode;

    EpisodeActionClickListener(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    /**
     * The byte argument is ignored; this behaves like the one-argument constructor.
     */
    EpisodeActionClickListener(Podcast23704_Episode episode, byte unused) {
        this(episode);
    }

    @Override
    public final void onClick(View v) {
        episode.pausePlayback();
    }
}
