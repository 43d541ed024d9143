/*
 * Shows loaded metadata for an item on Podcast23705. It removes dialog 3, fills the fields through
 * showTrackMetadata, resets the scroll offset and shows dialog 2, then logs an analytics label
 * chosen by isDifferentFromLast on the item's URI.
 */
package com.mivorio.dev628627.app632119;

final class TrackInfoRunnable implements Runnable {

    private final Podcast23705 podcast;
    private final AudioItem item;
    private final TrackMetadata2 track;
    
    TrackInfoRunnable(Podcast23705 podcast,
            AudioItem item,
            TrackMetadata2 track) {

        this.podcast = podcast;
        this.item = item;
        this.track = track;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.showTrackMetadata(item, track);
        // Reset after showTrackMetadata, so the offset is 0 when dialog 2 opens.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);

        if (podcast.isDifferentFromLast(item.getUri())) {
            Analytics.logEvent("Podcast", "Show Track Info", "Valid 7.html");
        } else {
            Analytics.logEvent("Podcast", "Show Track Info", "Invalid 7.html");
        }
    }
}
