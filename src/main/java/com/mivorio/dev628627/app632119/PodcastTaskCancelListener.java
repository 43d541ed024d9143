package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class PodcastTaskCancelListener implements DialogInterface.OnCancelListener {
    
    private final Podcast23705 podcast;
    
    PodcastTaskCancelListener(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Acts only with an infoTask. cancel(true) may interrupt it, then metadata and fields are
        // cleared before dialog 3 is removed.
        if (podcast.infoTask != null) {
            podcast.infoTask.cancel(true);
            Podcast23705.resetTrackMetadata(podcast);
            Podcast23705.clearTrackFields(podcast);
            podcast.removeDialog(3);
        }
    }
}
