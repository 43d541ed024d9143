/*
 * Dialog click listener that clears Podcast23704's showingTrackInfo flag for any button, since the
 * which argument is ignored.
 */
package com.mivorio.dev628627.app632119;

import android.content.DialogInterface;

final class EpisodeOkListener implements DialogInterface.OnClickListener {
    private final Podcast23704 podcast;
    
    EpisodeOkListener(Podcast23704 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        podcast.showingTrackInfo = false;
    }
}
