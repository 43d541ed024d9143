/*
 * Copies the player position into the playlist screen's seek bar and time text, and reposts itself
 * every second while the service is playing.
 */
package com.mivorio.dev628627.app632119;

final class ProgressUpdateRunnable implements Runnable
{
    final Podcast23706 activity;
    
    ProgressUpdateRunnable(Podcast23706 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null)
        {
            if (activity.seekBar != null)
            {
                final int position = activity.audioService.getPosition();
                if (position != -1)
                {
                    activity.seekBar.setProgress(position);
                    activity.showTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    // A position of -1 is still passed to the bar, but the text shows 0:00 instead
                    // of a formatted time.
                    activity.seekBar.setProgress(position);
                    activity.showTimeText("0:00");
                }
                
                if (activity.audioService.isPlaying())
                {
                    // Rescheduling happens only while playing, so a pause or stop ends the loop
                    // until updateRunnable is posted again.
                    activity.seekBar.postDelayed(activity.updateRunnable, 1000);
                }
            }
        }
    }
}
