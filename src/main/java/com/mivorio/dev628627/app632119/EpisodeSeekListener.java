/*
 * Seek bar listener for the episode screen that applies user drags. It seeks the player only when
 * the service is on this episode's track. It also updates the time label and the cached position
 * whenever a bound service sees a user change.
 */
package com.mivorio.dev628627.app632119;

import android.widget.SeekBar;

/**
 * The listener the seek bar on the description screen will use to respond to new playback position selections.
 */
final class EpisodeSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final Podcast23705_Episode    episode;

    EpisodeSeekListener(Podcast23705_Episode episode)
    {
        this.episode = episode;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // setProgress calls from the progress updater report fromUser as false and are ignored
        // here, so they cannot loop back into seekTo.
        if (fromUser && episode.audioService != null)
        {
            final boolean samePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
            final boolean currentTrack = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;
            // Seeking needs both the same playlist and the same track index. Otherwise the drag
            // only changes this episode's label and saved position.
            if (currentTrack)
            {
                episode.audioService.seekTo(progress);
            }

            episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            if (episode.audioCache != null)
            {
                // The position in milliseconds is cached per episode URL, so playback can later
                // start from the dragged point.
                episode.audioCache.putInt(episode.getCurrentUrl(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
