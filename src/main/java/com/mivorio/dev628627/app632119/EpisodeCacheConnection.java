/*
 * Binds Podcast23704_Episode to the audio cache service. On connect it switches the cache to this
 * screen's file, refreshes the current track's status, restores the saved position unless the
 * audio service is on that track, and updates the download menu items; on disconnect both fields
 * are cleared.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EpisodeCacheConnection implements ServiceConnection {

    private final Podcast23704_Episode episode;

    EpisodeCacheConnection(Podcast23704_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        episode.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // The bound flag is set even if the cast service is null; the steps below then don't run.
        episode.cacheServiceBound = true;

        if (episode.cacheService != null) {
            // Selects this screen's cache file before any lookup, so the status and position below
            // are read from it.
            episode.cacheService.switchCache("Podcast23704_cache.dat");

            if (episode.playlist != null) {
                AudioItem ai = episode.playlist.getItem(episode.currentTrack);
                if (ai != null) {
                    episode.updateStatusFromCache(ai.getUri());

                    if (episode.audioService != null) {
                        // True only when the service holds this playlist and its track index
                        // equals currentTrack.
                        boolean shouldBePlaying =
                                episode.playlist.isSamePlaylist(episode.audioService.getPlaylist())
                                && episode.audioService.getTrackIndex() == episode.currentTrack;

                        // If audio service not playing this track, get position
                        // from cache
                        if (!shouldBePlaying) {
                            episode.restoreSavedProgress(ai.getUri());
                        }
                    } else {
                        // Audio service not connected, get position from cache
                        episode.restoreSavedProgress(ai.getUri());
                    }
                }

                episode.updateDownloadMenuItems();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        episode.cacheServiceBound = false;
        episode.cacheService = null;
    }
}
