/*
 * Reconciles the audio cache with the podcast playlist off the UI thread. doInBackground does
 * nothing unless the owner's playlist and cache service are set. It walks every item and clears
 * the cached flag where the file is no longer allowed. With the player service bound it also
 * starts queued downloads, resets stale playing or streaming entries to stopped and forces the
 * status of the item the service is on. It returns whether any entry changed, and onPostExecute
 * refreshes the list adapter only in that case.
 */
package com.mivorio.dev628627.app632119;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
    final Podcast23705    owner;
    
    public PlaylistCacheTask(Podcast23705 podcast) {
        super();
        owner = podcast;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // Set whenever a cache entry is rewritten, so the list is redrawn only when needed.
        boolean updateList = false;

        // Eliminate / Retain cache entries based on playlist contents
        if (owner.playlist != null &&
                owner.audioCacheService != null) {
            // Storage state is read once per run, not per item. Readability decides whether cached
            // files are kept, and writability decides whether downloads start.
            final boolean storageAvailable = StorageUtils.isReadable();     // Check external storage
            final boolean storageWriteable = StorageUtils.isWritable();
            
            if (owner.audioService != null) {
                final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                // When the service holds another playlist, the empty item is used. Every later use
                // of playingThisItem is also guarded by samePlaylist.
                final AudioItem itemPlaying = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                final int numItems = owner.playlist.size();
                // The loop stops early once cancel is requested; entries already rewritten stay in
                // the cache.
                for (int index = 0; index < numItems && !isCancelled(); index++) {
                    final AudioItem item = owner.playlist.getItem(index);
                    if (item != null) {
                        final String url = item.getUri();
                        final boolean playingThisItem = item.isSameItem(itemPlaying);
                        if (owner.audioCacheService.contains(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            // A cached entry is kept only if storage is readable and the owner
                            // reports the URL as downloaded; otherwise its cached flag is set to
                            // false.
                            if (cacheItem.isCached()) {
                                // Allow the cache item if storage is available AND the track is active
                                final boolean allowCache = storageAvailable && owner.isDownloaded(url);
                                if (!allowCache) {
                                    owner.audioCacheService.putBoolean(url, false);
                                    updateList = true;
                                }
                            }

                            // Update status of each item
                            final CacheStatus status = cacheItem.getStatus();
                            // A queued entry starts downloading only when storage is writable and
                            // the item is downloadable and not local.
                            if (storageWriteable && status == CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.isLocal()) {
                                    // Start the actual download
                                    owner.audioCacheService.downloadAudio(item.getUri(), false, false);
                                }
                            }
                            else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING) && !(samePlaylist && playingThisItem)) {
                                // An entry still marked playing or streaming that is not the
                                // service's current item is reset. Example: the service moved from
                                // track 2 to track 3, so track 2's PLAYING becomes STOPPED.
                                owner.audioCacheService.putStatus(url, CacheStatus.STOPPED);
                                updateList = true;
                            }
                        }
                        
                        // Force status for current item, update cache
                        if (samePlaylist && playingThisItem) {
                            // This runs whether or not the URL was already in the cache. The
                            // current item's status follows the live player: STREAMING when
                            // streaming, PLAYING for other playback, PAUSED when paused. When the
                            // player is stopped, the stored status is left as it is.
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.putStatus(url, CacheStatus.STREAMING);
                                    updateList = true;
                                }
                                else {
                                    owner.audioCacheService.putStatus(url, CacheStatus.PLAYING);
                                    updateList = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.putStatus(url, CacheStatus.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without the audio service only the cached entries are checked
                final int numItems = owner.playlist.size();
                // Without the player service no item is known to be playing, so only the
                // cached-flag check runs and statuses are left untouched.
                for (int index = 0; index < numItems && !isCancelled(); index++) {
                    final AudioItem item = owner.playlist.getItem(index);
                    if (item != null) {
                        final String url = item.getUri();
                        if (owner.audioCacheService.contains(url)) {
                            final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                            if (cacheItem.isCached()) {
                                // Allow the cache item if storage is available AND the track is active
                                final boolean allowCache = storageAvailable && owner.isDownloaded(url);
                                if (!allowCache) {
                                    owner.audioCacheService.putBoolean(url, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The flag is boxed because the task's result type is Object; onPostExecute casts it back.
        return new Boolean(updateList);
    }

    @Override
    protected final void onCancelled() {
        // Nothing to do when cancelled
    }

    @Override
    protected final void onPostExecute(Object param) {
        final Boolean updateList = (Boolean)param;
        // A cancelled task skips the refresh; onPostExecute runs on the UI thread, so notifying
        // the adapter here is allowed.
        if (!isCancelled() && updateList) {
            BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
