/*
 * Fills the Podcast23705 track-info fields from the AudioItem alone, clears the pending task and
 * info item, swaps dialog 3 for dialog 2 and logs an analytics event tagged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev628627.app632119;

final class AssetErrorRunnable implements Runnable {

    private final Podcast23705 podcast;
    private final AudioItem item;
    
    AssetErrorRunnable(Podcast23705 podcast,
            AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackInfoItem = null;

        podcast.trackInfoTitle = item.getTitle();
        // No metadata was read, so these shared fields are blanked instead of keeping values from
        // an earlier track.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;

        podcast.showDialog(2);

        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
