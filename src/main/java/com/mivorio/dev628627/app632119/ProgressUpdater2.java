/*
 * Updates the episode screen while the player service is playing or paused. It copies the position
 * into the seek bar and time label only when the service is on this episode's track. It reposts
 * itself each second while playback continues.
 */
package com.mivorio.dev628627.app632119;

final class ProgressUpdater2 implements Runnable
{
    final Podcast23705_Episode   episode;
    
    ProgressUpdater2(Podcast23705_Episode episode)
    {
        this.episode = episode;
    }
    
    @Override
    public final void run()
    {
        // A paused player still gets one refresh, so the bar shows where playback stopped.
        if (episode.seekBar != null && episode.audioService != null && (episode.audioService.isPlaying() || episode.audioService.isPaused()))
        {
            // Update seek bar to reflect current playback position if it belongs to the playlist
            // for this activity instance
            final boolean samePlaylist = episode.playlist != null && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
            final boolean currentTrack = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;
            // Playback of another episode must not move this bar, so the check needs both the same
            // playlist and the same track index.
            if (currentTrack)
            {
                final int position = episode.audioService.getPosition();
                // Zero or negative positions are shown as 0:00 at the start of the bar.
                if (position > 0)
                {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else
                {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }
            
            if (episode.audioService.isPlaying())
            {
                // Posting through the seek bar keeps the update on the UI thread, and only a
                // playing service keeps the loop alive.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}
