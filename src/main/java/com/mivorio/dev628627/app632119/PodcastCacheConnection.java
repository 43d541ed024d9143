/*
 * Binds Podcast23705 to the audio cache service. On connect it switches the cache to this screen's
 * file, marks playback user-initiated when the audio service holds this playlist, hands the cache
 * to the list adapter and rebinds the list. On disconnect it clears the bound flag and listener
 * and detaches the cache from the adapter.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PodcastCacheConnection implements ServiceConnection {
    private final Podcast23705 podcast;

    PodcastCacheConnection(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;

        // Called with no null check, so getService() has to return a cache service here.
        podcast.audioCacheService.switchCache("Podcast23705_cache.dat");
        if (podcast.audioService != null
                && podcast.playlist != null
                && podcast.playlist.isSamePlaylist(podcast.audioService.getPlaylist())) {

            podcast.audioService.setUserInitiated(true);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setAudioCache(podcast.audioCacheService);
        }

        podcast.bindListAdapter(podcast.getListView());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        podcast.audioCacheBound = false;
        podcast.cacheListener = null;

        PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setAudioCache(null);
        }
    }
}
