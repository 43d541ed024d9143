/*
 * Callback that turns loaded track metadata into the Podcast23705 track-info fields and shows
 * them. Title and description come from the item, artist, album and year from the metadata; the
 * scroll offset resets to the top, dialog 3 gives way to dialog 2, and an analytics event is
 * logged.
 */
package com.mivorio.dev628627.app632119;

final class MetadataLoadListener implements MetadataCallback {
    private final Podcast23705 podcast;
    
    private final AudioItem item;
    
    MetadataLoadListener(Podcast23705 podcast,
            AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.trackInfoTitle = item.getTitle();

        // A null result still shows the dialog, with the metadata fields blanked.
        if (metadata != null) {
            podcast.trackInfoArtist = metadata.getArtist();
            podcast.trackInfoAlbum = metadata.getAlbum();
            podcast.trackInfoYear = metadata.getYear();
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.trackInfoItem = null;
        podcast.showDialog(2);

        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
