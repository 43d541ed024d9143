/*
 * Background task that reconciles the cache service's per-URL entries for each Podcast23704
 * playlist item with storage and with what the audio service is playing. The walk marks cached
 * entries uncached when their file can't be read, resends QUEUED entries to downloadAudio, resets
 * stale PLAYING or STREAMING marks to STOPPED, and writes the live state of the current item. It
 * returns whether any entry was written, and onPostExecute then redraws the list adapter on the UI
 * thread. With no audio service bound, only the storage check runs.
 */
package com.mivorio.dev628627.app632119;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheCleanupTask extends AsyncTask<Object, Object, Object> {
    private final Podcast23704 podcast;

    public CacheCleanupTask(Podcast23704 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Set whenever a cache entry is written, so the list is redrawn only if something changed.
        boolean updateList = false;

        // With no playlist or no cache service nothing is checked and the task returns false.
        if (podcast.playlist != null
                && podcast.cacheService != null) {

            // Storage state is read once up front and applied to every item in the loop.
            boolean canRead = StorageUtils.isReadable();
            boolean canWrite = StorageUtils.isWritable();

            if (podcast.audioService != null) {
                // current is the service's item only when the service plays this same playlist;
                // otherwise it is AudioItem.empty().
                boolean containsCurrent =
                        podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist());

                AudioItem current = containsCurrent
                        ? podcast.audioService.getCurrentItem()
                        : AudioItem.empty();

                int sz = podcast.playlist.size();

                // isCancelled() is checked on each pass, so a cancel stops the walk between items.
                for (int i = 0; i < sz && !isCancelled(); ++i) {
                    AudioItem item = podcast.playlist.getItem(i);

                    if (item != null) {
                        String url = item.getUri();

                        boolean itemIsCurrent = item.isSameItem(current);

                        if (podcast.cacheService.contains(url)) {
                            CacheItem ci = podcast.cacheService.getItem(url);

                            if (ci.isCached()) {
                                // check that we can still play it
                                boolean canPlay = canRead && Podcast23704.isStoredFile(podcast, url);

                                if (!canPlay) {
                                    // Flagged uncached when storage is unreadable or the stored
                                    // file is gone.
                                    podcast.cacheService.putBoolean(url, false);
                                    updateList = true;
                                }
                            }

                            CacheStatus status = ci.getStatus();

                            // A QUEUED entry is resent only while storage is writable; entries in
                            // any other status skip this branch.
                            if (canWrite && status == CacheStatus.QUEUED) {
                                // check that this file should really be downloaded
                                if (item.isDownloadable() && !item.isLocal()) {
                                    podcast.cacheService.downloadAudio(item.getUri(), false, false);
                                }
                            } else if (status == CacheStatus.PLAYING
                                    || status == CacheStatus.STREAMING) {

                                // The item the service is really playing keeps its mark here; its
                                // live state is written further down.
                                if (containsCurrent && itemIsCurrent) {

                                } else {
                                    // item status is streaming or playing, but audio service isn't
                                    podcast.cacheService.putStatus(url, CacheStatus.STOPPED);
                                    updateList = true;
                                }
                            }
                        }

                        // Runs for the current item even when it has no cache entry, writing
                        // STREAMING, PLAYING or PAUSED from the service; a service that is neither
                        // playing nor paused writes nothing.
                        if (containsCurrent && itemIsCurrent) {
                            if (podcast.audioService.isPlaying()) {
                                if (podcast.audioService.isStreaming()) {
                                    podcast.cacheService.putStatus(url, CacheStatus.STREAMING);
                                    updateList = true;
                                } else {
                                    podcast.cacheService.putStatus(url, CacheStatus.PLAYING);
                                    updateList = true;
                                }
                            } else if (podcast.audioService.isPaused()) {
                                podcast.cacheService.putStatus(url, CacheStatus.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
            } else {
                // No audio service bound: only the storage check runs, so playback marks are left
                // untouched.
                int sz = podcast.playlist.size();
                for (int i = 0; i < sz && !isCancelled(); ++i) {
                    AudioItem item = podcast.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (podcast.cacheService.contains(url)) {
                            CacheItem ci = podcast.cacheService.getItem(url);
                            if (ci.isCached()) {
                                // check that we can still play it
                                boolean canPlay = canRead && Podcast23704.isStoredFile(podcast, url);

                                if (!canPlay) {
                                    podcast.cacheService.putBoolean(url, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Boxed so onPostExecute can read it back from the Object result.
        return Boolean.valueOf(updateList);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updateList = (Boolean) result;
        // A cancelled task skips the redraw even if entries changed.
        if (!isCancelled() && updateList.booleanValue()) {
            // A null adapter means there is no list to redraw.
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
