/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained; no track-info
 * fields are changed.
 */
package com.mivorio.dev628627.app632119;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable
{
    final Podcast23706   activity;
    
    UnableToastRunnable(Podcast23706 parent)
    {
        this.activity = parent;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
