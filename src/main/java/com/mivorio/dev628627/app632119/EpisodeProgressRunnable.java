/*
 * Seek-bar ticker for Podcast23704_Episode. While the service is playing or paused it puts the
 * service position on the seek bar and time text, but only when the service is on this screen's
 * playlist and track. It reposts itself every 1000 ms only while playing.
 */
package com.mivorio.dev628627.app632119;

final class EpisodeProgressRunnable implements Runnable {

    private final Podcast23704_Episode episode;

    EpisodeProgressRunnable(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {

        // do we have a service and is it actually running?
        if (episode.seekBar != null
                && episode.audioService != null
                && (episode.audioService.isPlaying()
                        || episode.audioService.isPaused())) {

            boolean playingCorrectList =
                    (episode.playlist != null
                     && episode.playlist.isSamePlaylist(episode.audioService.getPlaylist()));

            boolean shouldBePlaying =
                    playingCorrectList &&
                    episode.audioService.getTrackIndex() == episode.currentTrack;

            if (shouldBePlaying) {
                int pos = episode.audioService.getPosition();
                // A position of 0 or below shows 0 and 0:00 instead of a formatted time.
                if (pos > 0) {
                    episode.seekBar.setProgress(pos);
                    episode.setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    episode.seekBar.setProgress(0);
                    episode.setCurrentTime("0:00");
                }
            }

            if (episode.audioService.isPlaying()) {
                // Paused playback does not repost, so ticking stops until progressUpdater is
                // posted again.
                episode.seekBar.postDelayed(episode.progressUpdater, 1000);
            }
        }
    }
}
