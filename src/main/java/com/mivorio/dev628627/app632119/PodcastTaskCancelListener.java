/*
 * Dialog cancel listener that, when a task is pending, cancels it with interruption allowed,
 * clears the task and info item, and removes dialog 3; otherwise it does nothing.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class PodcastTaskCancelListener implements DialogInterface.OnCancelListener {
    
    private final Podcast23705 podcast;
    
    PodcastTaskCancelListener(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.pendingTask != null) {
            podcast.pendingTask.cancel(true);
            podcast.trackInfoItem = null;
            podcast.pendingTask = null;
            podcast.removeDialog(3);
        }
    }
}
