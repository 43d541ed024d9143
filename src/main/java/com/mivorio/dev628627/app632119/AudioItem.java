package com.mivorio.dev628627.app632119;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its path holds the track's URI (an assets path, or a remote URL),
 * which identifies it: two items are the same track when their URIs are equal.
 */
public final class AudioItem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new AudioItemCreator();
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    final String id, title, artist, album, albumArt, path, description, date;
    final int duration;
    final SourceType source;

    AudioItem(AudioItemBuilder builder, byte unused) {
        id = builder.id;
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        albumArt = builder.albumArt;
        path = builder.path;
        description = builder.description;
        date = builder.date;
        duration = builder.duration;
        source = builder.source;
    }

    AudioItem(Parcel in, byte unused) {
        id = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumArt = in.readString();
        path = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        source = SourceType.valueOf(in.readString());
    }

    /**
     * The shared empty item; its URI is empty, so it matches no list item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    String getUri() {
        return path;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    /**
     * The publication date as the feed gave it.
     */
    String getDate() {
        return date;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    /**
     * The length in seconds, 0 when unknown.
     */
    int getDuration() {
        return duration;
    }

    SourceType getTrackType() {
        return source;
    }

    /**
     * The status page of the server a live stream comes from.
     */
    String getMetadataUrl() {
        try {
            return MetadataFetcher.statusPageUrl(path);
        } catch (java.io.IOException e) {
            return path;
        }
    }

    boolean isAsset() {
        return source == SourceType.ASSET;
    }

    boolean isLocal() {
        return isAsset();
    }

    boolean isRemote() {
        return source == SourceType.URI;
    }

    /**
     * Only remote episode files go into the download cache; live streams never do.
     */
    boolean isDownloadable() {
        return isRemote() && path.length() > 0;
    }

    boolean isLiveStream() {
        return source.isLiveStream();
    }

    /**
     * A feed entry that was never expanded, or an item without a URI, has no audio to play.
     */
    boolean isUnplayable() {
        return source == SourceType.FEED || path.length() == 0;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.path.equals(b.path);
    }

    boolean isSameItem(AudioItem other) {
        return isSame(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(albumArt);
        out.writeString(path);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(source.name());
    }
}
