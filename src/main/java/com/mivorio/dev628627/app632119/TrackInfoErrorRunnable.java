/*
 * Runnable that removes dialog 3 from Podcast23704 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev628627.app632119;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Podcast23704 podcast;
    
    TrackInfoErrorRunnable(Podcast23704 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
