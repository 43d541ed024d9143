/*
 * Click handler for the episode screen's play button: it starts playback in the episode's current
 * playbackMode, then logs a play event to analytics.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class PlayClickListener3 implements View.OnClickListener
{
    final Podcast23705_Episode    episode;
    
    PlayClickListener3(Podcast23705_Episode parent)
    {
        this.episode = parent;
    }
    
    @Override
    public final void onClick(View view)
    {
        episode.startPlayback(episode.playbackMode);
        
        // Log an analytic event for this playback operation
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast23705");
    }
}
