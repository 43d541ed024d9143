/*
 * Seek-bar ticker for Podcast23705: when a service and seek bar exist it puts the service position
 * on the bar and in the time text, and reposts itself every 1000 ms while playing.
 */
package com.mivorio.dev628627.app632119;

final class PodcastProgressRunnable implements Runnable {
    private final Podcast23705 podcast;

    PodcastProgressRunnable(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // do we have a service?
        if (podcast.audioService != null) {
            if (podcast.seekBar != null) {
                int i = podcast.audioService.getPosition();
                // A position of -1 shows the text 0:00 instead of a formatted time.
                if (i != -1) {
                    podcast.seekBar.setProgress(i);
                    podcast.showTimeText(TimeFormatter.formatMillis(i));
                } else {
                    podcast.seekBar.setProgress(i);
                    podcast.showTimeText("0:00");
                }
                if (podcast.audioService.isPlaying()) {
                    podcast.seekBar.postDelayed(podcast.updateRunnable, 1000);
                }
            }
        }
    }
}
