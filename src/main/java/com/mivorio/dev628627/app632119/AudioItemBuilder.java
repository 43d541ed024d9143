/*
 * Collects the fields of an audio item, either from defaults or copied from an existing item, and
 * produces an AudioItem from them.
 */
package com.mivorio.dev628627.app632119;

/**
 * A Builder class that creates {@link AudioItem} instances.
 */
public final class AudioItemBuilder {

    /**
     * Package-private so that the AudioItem constructor receiving this builder can read them
     * directly.
     */
    String id, title, artist, album, albumArt, path, description, date;
    int duration;
    SourceType source;

    /**
     * Text fields start as empty strings, the source as URI and the duration as 0, so a fresh
     * builder holds no null field.
     */
    public AudioItemBuilder() {
        this.id = "";
        this.title = "";
        this.artist = "";
        this.source = SourceType.URI;
        this.album = "";
        this.albumArt = "";
        this.path = "";
        this.description = "";
        this.date = "";
        this.duration = 0;
    }

    /**
     * Copies each field reference from the existing item; an item can be changed by altering the
     * copy and calling build().
     */
    public AudioItemBuilder(final AudioItem existing) {
        this.id = existing.id;
        this.title = existing.title;
        this.artist = existing.artist;
        this.source = existing.source;
        this.album = existing.album;
        this.albumArt = existing.albumArt;
        this.path = existing.path;
        this.description = existing.description;
        this.date = existing.date;
        this.duration = existing.duration;
    }

    /**
     * Assembles the item using the values referenced in the object.
     *
     * @return the new AudioItem
     */
    public final AudioItem build() {
        return new AudioItem(this, (byte) 0);
    }
}
