/*
 * Click handler that ignores which view was clicked and always calls the episode screen's
 * pausePlayback.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;

final class ActionClickListener implements View.OnClickListener
{
    final Podcast23705_Episode    episode;
    
    ActionClickListener(Podcast23705_Episode parent)
    {
        this.episode = parent;
    }
    
    @Override
    public final void onClick(View view)
    {
        episode.pausePlayback();
    }
}
