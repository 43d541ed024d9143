package com.mivorio.dev628627.app632119;

/**
 * Collects MediaMetadataRetriever's tag strings, any of which may be null, into a TrackMetadata.
 */
final class TrackMetadataBuilder {
    private String title = "", artist = "", album = "", year = "";

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    TrackMetadataBuilder title(String value) {
        title = orEmpty(value);
        return this;
    }

    TrackMetadataBuilder artist(String value) {
        artist = orEmpty(value);
        return this;
    }

    TrackMetadataBuilder album(String value) {
        album = orEmpty(value);
        return this;
    }

    TrackMetadataBuilder year(String value) {
        year = orEmpty(value);
        return this;
    }

    /**
     * The track number, duration and bitrate tags are read but no screen shows them.
     */
    TrackMetadataBuilder trackNumber(String value) {
        return this;
    }

    TrackMetadataBuilder duration(String value) {
        return this;
    }

    TrackMetadataBuilder bitrate(String value) {
        return this;
    }

    TrackMetadata build() {
        return new TrackMetadata(title, artist, album, year);
    }
}
