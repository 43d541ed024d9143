/*
 * Saves a Playlist to a JSON file in the app's private storage and reads one back in two steps.
 * load parses the file and keeps its JSON and timestamp; readPlaylist then turns that JSON into a
 * new Playlist with its tracks, modes, current index and timestamp. save and load share the state
 * field: each checks first for a cancel, marks itself RUNNING, and ends FINISHED, or sets FAILED
 * before rethrowing an error. The keys save writes are the keys readPlaylist requires.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in the app's private files, with the time it was expanded. load reads
 * the file and its timestamp; readPlaylist then rebuilds the playlist from it.
 */
final class PlaylistFile {
    /**
     * The expansion time read by load, which readPlaylist copies into the playlist it builds.
     */
    public long timestamp;
    /**
     * Set to CANCELLED from another thread to stop a load.
     */
    public volatile TaskState state = TaskState.PENDING;
    /**
     * Null when the no-argument constructor is used, and then only load and readPlaylist apply;
     * save needs a playlist.
     */
    private final Playlist playlist;
    /**
     * Set by load once the file parses as JSON; readPlaylist builds from it.
     */
    private JSONObject json;

    PlaylistFile() {
        this(null);
    }

    PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException when there is no such file, and IOException when it cannot be
     * read.
     */
    void load(Context context, String filename) throws IOException {
        // A cancel made before the call leaves the file unread and the state CANCELLED.
        if (!begin()) {
            return;
        }
        try {
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Checks for a cancel between 8 KiB chunks, and the stream is closed either way.
                for (int n = in.read(buffer); n != -1 && state != TaskState.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns without parsing, leaving json and timestamp as they were.
            if (state == TaskState.CANCELLED) {
                return;
            }
            json = new JSONObject(bytes.toString("UTF-8"));
            // A file without a numeric timestamp fails the same way as malformed JSON.
            timestamp = json.getLong("timestamp");
            // finish moves only RUNNING to FINISHED, so a cancel that arrived in the meantime
            // stays.
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // JSON errors are wrapped as IOException, so callers handle a single exception type. A
            // missing file comes through the next branch as FileNotFoundException, which is an
            // IOException.
            throw new IOException("Unreadable playlist file " + filename, e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    Playlist readPlaylist(Context context) throws IOException {
        try {
            // Needs a finished load. Every key is required: a missing one throws JSONException,
            // and an unknown source, shuffle or repeat name makes valueOf throw
            // IllegalArgumentException. Both become IOException, so one bad track rejects the
            // whole file.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItemBuilder item = new AudioItemBuilder();
                item.id = o.getString("id");
                item.title = o.getString("title");
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.albumArt = o.getString("albumArt");
                item.path = o.getString("path");
                item.description = o.getString("description");
                item.date = o.getString("date");
                item.duration = o.getInt("duration");
                item.source = SourceType.valueOf(o.getString("source"));
                items.add(item.build());
            }
            Playlist result = new Playlist(json.getString("id"), json.getString("title"),
                    json.getString("description"), json.getString("author"), json.getString("imageUrl"),
                    json.getString("link"), json.getString("date"), json.getString("episodeClassName"), items,
                    ShuffleMode.valueOf(json.getString("shuffleMode")), RepeatMode.valueOf(json.getString("repeatMode")));
            // Restores the saved index as it was, including -1 for no current track.
            result.setCurrentIndex(json.getInt("currentIndex"));
            // Keeps the file's timestamp rather than the build time the Playlist constructor set.
            result.timestamp = timestamp;
            return result;
        } catch (JSONException e) {
            throw new IOException("Unreadable playlist", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    void save(Context context, String filename) throws IOException {
        if (!begin()) {
            return;
        }
        try {
            JSONArray items = new JSONArray();
            // Enums are stored by name, the form valueOf reads back.
            for (AudioItem track : playlist.getTracks()) {
                items.put(new JSONObject()
                        .put("id", track.id).put("title", track.title).put("artist", track.artist)
                        .put("album", track.album).put("albumArt", track.albumArt).put("path", track.path)
                        .put("description", track.description).put("date", track.date)
                        .put("duration", track.duration).put("source", track.source.name()));
            }
            JSONObject o = new JSONObject()
                    .put("timestamp", playlist.timestamp)
                    .put("id", playlist.getId()).put("title", playlist.getTitle())
                    .put("description", playlist.getDescription()).put("author", playlist.getAuthor())
                    .put("imageUrl", playlist.getImageUrl()).put("link", playlist.getLink())
                    .put("date", playlist.getDate()).put("episodeClassName", playlist.getEpisodeClassName())
                    .put("shuffleMode", playlist.getShuffleMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("items", items);
            // MODE_PRIVATE replaces any earlier file of that name, and only this app can read the
            // file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(o.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reached only after the stream has been closed, so a failing close ends as FAILED,
            // not FINISHED.
            finish();
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Unwritable playlist", e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }

    /**
     * Refuses to start after a cancel. Otherwise it marks the task RUNNING, even when the task has
     * run before.
     */
    private boolean begin() {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = TaskState.RUNNING;
        return true;
    }

    private void finish() {
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }
}
