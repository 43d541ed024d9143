package com.mivorio.dev628627.app632119;

/**
 * Receives the tags a MetadataTask or StreamLoadTask read.
 */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
