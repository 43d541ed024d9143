package com.mivorio.dev628627.app632119;

/**
 * The kind of a track, named in the track types resource arrays: a file under the playlist's
 * assets folder, a remote episode file, a live stream, or a podcast feed whose episodes replace
 * it when the playlist is expanded.
 */
enum SourceType {
    ASSET("asset"),
    URI("url"),
    STREAM("stream"),
    FEED("rss");

    private final String typeName;

    SourceType(String typeName) {
        this.typeName = typeName;
    }

    boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * The type of a track types entry; an unknown name throws IllegalArgumentException.
     */
    static SourceType fromTypeName(String name) {
        for (SourceType type : values()) {
            if (type.typeName.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown track type: " + name);
    }
}
