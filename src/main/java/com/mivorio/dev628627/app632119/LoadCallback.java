package com.mivorio.dev628627.app632119;

/**
 * Receives a live stream's status from a MetadataFetcher. Error codes: -1 the page could not be
 * read, -3 it is no SHOUTcast status page.
 */
interface LoadCallback {
    void onLoaded(TrackMetadata2 metadata);

    void onError(String url, int errorCode);
}
