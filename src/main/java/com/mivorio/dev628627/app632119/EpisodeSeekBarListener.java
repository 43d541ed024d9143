/*
 * Seek-bar listener for Podcast23704_Episode that acts only on user drags. It seeks the audio
 * service when the service is on this screen's track, updates the time text, and stores the
 * position in the cache under the current file URL.
 */
package com.mivorio.dev628627.app632119;

import android.widget.SeekBar;

final class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final Podcast23704_Episode episode;

    EpisodeSeekBarListener(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

        if (fromUser && episode.audioService != null) {
            boolean goToPos =
                    episode.playlist != null
                    && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
                    && episode.audioService.getTrackIndex() == episode.currentTrack;

            if (goToPos) { // currentPlaying == currentTrack
                episode.audioService.seekTo(progress);
            }

            // Time text and cached position update even when the service plays another track, so
            // the chosen position is kept for this one.
            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            if (episode.cacheService != null) {
                episode.cacheService.putInt(episode.getCurrentFileUrl(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
