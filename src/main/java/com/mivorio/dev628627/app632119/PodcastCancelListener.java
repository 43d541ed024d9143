package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the dialog is cancelled rather than confirmed.
 */
final class PodcastCancelListener implements DialogInterface.OnCancelListener {
    private final Podcast23705 podcast;
    
    PodcastCancelListener(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        podcast.showingTrackInfo = false;
    }
}
