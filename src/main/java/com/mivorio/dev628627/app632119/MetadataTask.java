/*
 * Reads title, artist, track number, duration, bitrate, album and year from an audio asset on a
 * background thread, then hands the result to a callback on the main thread unless the task was
 * cancelled. Parsing failures yield empty metadata rather than an exception.
 */
package com.mivorio.dev628627.app632119;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * An asynchronous task that reads the metadata of an audio asset and reports it to a callback.
 */
public final class MetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements Cancellable {
    /**
     * Set to null by onCancelled(), so a cancelled task never reports.
     */
    private MetadataCallback listener;

    /**
     * Constructs a new task.
     *
     * @param callback the listener that is to be notified when the metadata is parsed
     */
    public MetadataTask(MetadataCallback callback) {
        listener = callback;
    }

    /**
     * Only the first descriptor is read; any further arguments are ignored.
     */
    private static TrackMetadata parseMetadata(AssetFileDescriptor... fdargs) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        AssetFileDescriptor fd = null;
        // A null descriptor skips parsing and returns empty metadata.
        if (fdargs[0] != null) {
            try {
                fd = fdargs[0];
                // The start offset and length limit reading to the asset's part of the file the
                // descriptor points into.
                mmr.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The artist falls back to the album artist when the artist key is absent; every
                // value is passed to the builder as the raw string.
                TrackMetadata md = new TrackMetadataBuilder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .trackNumber(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .bitrate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .build();
                return md;
            } catch (IllegalArgumentException e) {
                // Errors are printed and parsing falls through to the empty result below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the successful return, so the retriever is always
                // released.
                try {
                    mmr.release();
                } catch (java.io.IOException ignored) {
                    // release throws only on API 29 and later, where it closes the source
                }
            }
        }
        return TrackMetadata.empty();
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fdargs) {
        return parseMetadata(fdargs);
    }

    @Override
    protected void onPostExecute(TrackMetadata md) {
        // Checked again here because cancellation can happen after the background work has
        // finished.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(md);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
