/*
 * Load callback that passes results to Podcast23705.postTrackInfo for its item; on error it posts
 * TrackMetadata2.empty() instead, so track info is shown either way.
 */
package com.mivorio.dev628627.app632119;

final class TrackLoadListener implements LoadCallback {
    private final Podcast23705 podcast;
    private final AudioItem item;
    
    TrackLoadListener(Podcast23705 podcast,
            AudioItem item) {

        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        podcast.postTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        // Errors -1 and -3 record the URL in lastBadHtml; other codes are ignored.
        switch (error) {
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            default:
                break;
        }
        // Posted for every error code, including the ones not recorded above.
        podcast.postTrackInfo(item, TrackMetadata2.empty());
    }
}
