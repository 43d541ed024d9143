package com.mivorio.dev628627.app632119;

import android.view.View;

/**
 * Toggles the current-time view each run, so posting it repeatedly makes the view blink.
 * timeVisible holds the next state and flips on every call.
 */
final class DialogBlinker implements Runnable
{
    final Podcast23706   activity;

    DialogBlinker(Podcast23706 parent)
    {
        this.activity = parent;
    }
    
    @Override
    public final void run()
    {
        if (activity.currentTimeView != null)
        {
            if (activity.timeVisible)
            {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.timeVisible = !activity.timeVisible;
        }
    }
}
