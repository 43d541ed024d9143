/*
 * Lists the states a cached URL can be in, each tied to a string resource for its on-screen label;
 * CacheItem reports NONE when it holds no status.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;

/**
 * The state of one URL in the audio cache.
 */
enum CacheStatus {
    NONE(R.string.status_none),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error),
    READY(R.string.status_ready),
    PLAYING(R.string.status_playing),
    STREAMING(R.string.status_streaming),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped);

    private final int labelId;

    CacheStatus(int labelId) {
        this.labelId = labelId;
    }

    /**
     * Resolves the resource through the given context on each call; the text itself is never
     * stored.
     */
    String getLabel(Context context) {
        return context.getString(labelId);
    }
}
