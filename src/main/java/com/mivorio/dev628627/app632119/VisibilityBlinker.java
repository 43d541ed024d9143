package com.mivorio.dev628627.app632119;

import android.view.View;

/**
 * Toggles the current-time label each run, so posting it repeatedly makes the label blink. timeVisible
 * holds the next state and flips on every call.
 */
final class VisibilityBlinker implements Runnable
{
    final Podcast23705_Episode   episode;

    VisibilityBlinker(Podcast23705_Episode episode)
    {
        this.episode = episode;
    }
    
    @Override
    public final void run()
    {
        if (episode.currentTimeText != null)
        {
            if (episode.timeVisible)
            {
                episode.currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
                episode.currentTimeText.setVisibility(View.INVISIBLE);
            }
            episode.timeVisible = !episode.timeVisible;
        }
    }
}
