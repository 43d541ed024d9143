/*
 * Dialog cancel listener that, when an info task exists, cancels it with interruption allowed,
 * clears the task and info item through Podcast23704, and removes dialog 3; otherwise it does
 * nothing.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class EpisodeTaskCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast23704 podcast;

    EpisodeTaskCancelListener(Podcast23704 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (podcast.infoTask != null) {
            podcast.infoTask.cancel(true);
            Podcast23704.clearInfoTask(podcast);
            Podcast23704.clearInfoItem(podcast);
            podcast.removeDialog(3);
        }
    }
}
