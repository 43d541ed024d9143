package com.mivorio.dev628627.app632119;

/**
 * Fills track fields from media metadata and replaces dialog 3 with dialog 2.
 */
final class MetadataLoadListener implements MetadataCallback {
    private final Podcast23705 podcast;
    
    private final AudioItem item;
    
    MetadataLoadListener(Podcast23705 podcast,
            AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        podcast.removeDialog(3);
        Podcast23705.clearTrackFields(podcast);
        podcast.trackTitle = item.getTitle();

        // Null metadata still shows the dialog, with only title and description filled.
        if (metadata != null) {
            podcast.trackArtist = metadata.getArtist();
            podcast.trackAlbum = metadata.getAlbum();
            podcast.trackYear = metadata.getYear();
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        podcast.trackShoutcast = "";
        podcast.trackDescription = item.getDescription();
        Podcast23705.updateTrackInfoView(podcast);
        podcast.showingTrackInfo = true;
        Podcast23705.resetTrackMetadata(podcast);
        podcast.showDialog(2);

        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
