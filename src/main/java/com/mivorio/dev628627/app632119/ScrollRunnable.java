/*
 * Scrolls the given view to x 0 and the activity's saved trackInfoScrollY, which is read when the
 * runnable runs, not when it is built.
 */
package com.mivorio.dev628627.app632119;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
    final Podcast23706  activity;
    final ScrollView    view;
    
    ScrollRunnable(Podcast23706 activity, ScrollView view)
    {
        this.activity = activity;
        this.view = view;
    }
    
    @Override
    public final void run()
    {
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}
