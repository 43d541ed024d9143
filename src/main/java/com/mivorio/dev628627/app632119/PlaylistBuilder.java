/*
 * Gathers playlist fields through chained setters and tracks through addTracks, and build then
 * makes the Playlist. addTracks walks the four parallel arrays: a plain entry becomes one
 * AudioItem, while a FEED entry is downloaded over HTTP and parsed as RSS by addFeed and
 * parseFeed, which add one remote track per episode that has an enclosure. State changes are
 * synchronized, so a cancel from another thread is never overwritten by RUNNING, FINISHED or
 * FAILED. A feed that fails sets failed, and build then returns null.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * Plain entries become one track each; a feed entry is fetched and replaced by its episodes. A
 * cancel from another thread is seen between entries and between a feed's elements.
 */
final class PlaylistBuilder {
    /**
     * A feed may wait up to 30 seconds to connect and 60 seconds between reads, and a timeout
     * marks the build failed.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    private String id = "", title = "", description = "", author = "", imageUrl = "", link = "", date = "";
    private String episodeClassName = "";
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The loops and the is* checks read this without a lock; it is only written under the
     * builder's lock.
     */
    private volatile TaskState state = TaskState.PENDING;
    /**
     * Set by addTracks when a feed cannot be fetched or parsed. The other entries are still added,
     * but build returns null.
     */
    private boolean failed;

    /**
     * The context is not kept. All text fields start empty, with SEQUENTIAL shuffle and OFF
     * repeat.
     */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Sets the playlist id, "PodcastNNNNN/name".
     */
    PlaylistBuilder setName(String name) {
        id = name;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder setAuthor(String author) {
        this.author = author;
        return this;
    }

    PlaylistBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    PlaylistBuilder setLink(String link) {
        this.link = link;
        return this;
    }

    PlaylistBuilder setDate(String date) {
        this.date = date;
        return this;
    }

    PlaylistBuilder setEpisodeClassName(String episodeClassName) {
        this.episodeClassName = episodeClassName;
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode mode) {
        return this;
    }

    PlaylistBuilder setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    /**
     * Starts from the given tracks; later addTracks calls append to them.
     */
    PlaylistBuilder setTracks(List<AudioItem> items) {
        // Clears the list first, so tracks from earlier addTracks calls are dropped.
        tracks.clear();
        tracks.addAll(items);
        return this;
    }

    PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        // Reads the four string arrays from resources; the array overload pairs them up by index.
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
    }

    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        synchronized (this) {
            // Only a PENDING builder moves to RUNNING, so a cancel that came first stays in place
            // and the loop below adds nothing.
            if (state == TaskState.PENDING) {
                state = TaskState.RUNNING;
            }
        }
        // The arrays are parallel: index i of titles, descriptions and types belongs to files[i],
        // so each must be at least as long as files. A cancel is seen before each entry, and
        // within a feed between XML events.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            SourceType type = SourceType.fromTypeName(types[i]);
            if (type == SourceType.FEED) {
                try {
                    // A failed feed keeps the episodes it parsed before the error and leaves
                    // failed set; the loop goes on with the next entry.
                    addFeed(files[i]);
                } catch (IOException e) {
                    failed = true;
                } catch (XmlPullParserException e) {
                    failed = true;
                }
            } else {
                AudioItemBuilder item = new AudioItemBuilder();
                // A plain entry uses its file string as both id and path.
                item.id = files[i];
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.source = type;
                tracks.add(item.build());
            }
        }
        return this;
    }

    private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
        // Any status other than 200 becomes an IOException, which addTracks counts as a failure.
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Feed answered " + connection.getResponseCode() + ": " + feedUrl);
            }
            InputStream in = connection.getInputStream();
            // The stream is closed and the connection dropped even when parsing throws.
            try {
                parseFeed(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads an RSS 2.0 feed: each item with an enclosure becomes a remote track, with the
     * channel's title as its album and its iTunes author, or the channel's, as its artist.
     */
    private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Prefixed names such as itunes:duration are matched as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // If the first element is not rss, the whole feed fails. Otherwise the loop starts from
        // that rss start tag.
        if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
            throw new XmlPullParserException("Not an RSS feed");
        }
        String channelTitle = "", channelAuthor = "";
        AudioItemBuilder item = null;
        // item is null outside an <item>, and that is what separates channel fields from episode
        // fields.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new AudioItemBuilder();
                    // An episode inherits the channel title and author as read so far, so these
                    // apply only when they come before the first item.
                    item.album = channelTitle;
                    item.artist = channelAuthor;
                } else if ("enclosure".equals(name) && item != null) {
                    String url = parser.getAttributeValue(null, "url");
                    // A missing url attribute leaves the path empty, and the episode is then
                    // dropped at its end tag.
                    item.path = url != null ? url : "";
                } else if (item == null) {
                    if ("title".equals(name)) {
                        // Outside any item only title and itunes:author are read; every other
                        // channel element is passed over event by event.
                        channelTitle = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    // nextText leaves the parser on the element's end tag, so the loop's next()
                    // moves past it.
                    item.title = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    item.description = parser.nextText().trim();
                } else if ("pubDate".equals(name)) {
                    item.date = parser.nextText().trim();
                } else if ("guid".equals(name)) {
                    item.id = parser.nextText().trim();
                } else if ("itunes:author".equals(name)) {
                    item.artist = parser.nextText().trim();
                } else if ("itunes:duration".equals(name)) {
                    item.duration = parseDuration(parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                // Only an item with an enclosure URL becomes a track. Its source is URI, and when
                // there is no guid its id is that URL.
                if (item.path.length() > 0) {
                    item.source = SourceType.URI;
                    if (item.id.length() == 0) {
                        item.id = item.path;
                    }
                    tracks.add(item.build());
                }
                // Clearing item makes the elements after the episode count as channel fields
                // again.
                item = null;
            }
        }
    }

    /**
     * An iTunes duration in seconds: "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable.
     */
    static int parseDuration(String text) {
        // Each part shifts the running total by 60: "1:02:03" gives (1×60+2)×60+3 = 3723, and "90"
        // gives 90. An empty string, or any part that is not a number, gives 0.
        int seconds = 0;
        try {
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Null when a feed could not be read.
     */
    Playlist build() {
        // A cancelled builder stays CANCELLED; any other builder ends as FAILED or FINISHED.
        synchronized (this) {
            if (state == TaskState.PENDING || state == TaskState.RUNNING) {
                state = failed ? TaskState.FAILED : TaskState.FINISHED;
            }
        }
        // A failed feed discards the whole build, even the tracks from plain entries. A cancelled
        // build that did not fail still returns the tracks gathered before the cancel.
        if (failed) {
            return null;
        }
        // Playlist copies the track list, so later changes to this builder do not reach it.
        return new Playlist(id, title, description, author, imageUrl, link, date, episodeClassName, tracks,
                shuffleMode, repeatMode);
    }

    /**
     * Holds the same lock as the state changes in addTracks and build, so neither can overwrite
     * the cancel; the loops see it at their next check.
     */
    synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
