/*
 * Cancels the pending track-info lookup when its dialog is cancelled.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener
{
    final Podcast23706      activity;

    CancelTaskListener(Podcast23706 parent)
    {
        this.activity = parent;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        // Cancel the current task
        if (activity.trackInfoTask != null)
        {
            // The task is cancelled with interruption, then the task and item are cleared so a new
            // lookup can start, and dialog 3 is removed.
            activity.trackInfoTask.cancel(true);
            activity.trackInfoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }
    }
}
