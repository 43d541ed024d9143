package com.mivorio.dev628627.app632119;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them; missing tags are "".
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

    private final String title, artist, album, year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared instance that stands for no metadata; compared by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
