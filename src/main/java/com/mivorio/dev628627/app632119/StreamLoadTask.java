/*
 * Reads the title, artist, album and year tags of the URL passed to execute on a worker thread,
 * then hands the result to the callback on the main thread. A runtime failure gives the shared
 * empty metadata instead, so the callback never gets null. The callback is not called if the task
 * is cancelled.
 */
package com.mivorio.dev628627.app632119;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, as MetadataTask does for an asset.
 */
final class StreamLoadTask extends AsyncTask<String, Void, TrackMetadata> implements Cancellable {
    private final MetadataCallback callback;

    StreamLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map overload takes a network URL plus request headers, here none, and the
            // retriever fetches the remote file itself.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadataBuilder()
                    .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                    .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // Tags that are only missing still come back as "" through the builder; only a source
            // that cannot be read reaches this line.
            return TrackMetadata.empty();
        } finally {
            try {
                // Frees the retriever on both the success path and the failure path; a failure
                // while releasing is ignored.
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
