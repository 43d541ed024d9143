package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * This is the implementation of the asynchronous Audio Cache Service connection callback interface (from the Android Service Framework)
 */
final class EpisodeCacheConnection2 implements ServiceConnection
{
    final Podcast23705_Episode    episode;
    
    EpisodeCacheConnection2(Podcast23705_Episode episode)
    {
        this.episode = episode;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        episode.audioCache = (AudioCacheService)((ServiceBinder)service).getService();
        // Bound is set before the null check, so it is true even when the binder returned no
        // service.
        episode.cacheBound = true;
        if (episode.audioCache != null)
        {
            // Selects this podcast's cache file before any lookup, so status and progress come
            // from the right store.
            episode.audioCache.switchCache("Podcast23705_cache.dat");
            
            // Initialize the status display to the correct status, update progress display
            if (episode.playlist != null)
            {
                final AudioItem item = episode.playlist.getItem(episode.trackIndex);
                if (item != null)
                {
                    episode.refreshStatus(item.getUri());
                    
                    // Fetch the saved progress from the service
                    // Do not do this if the service is bound, and conditions for active playback are fulfilled
                    boolean restore = true;
                    // Saved progress is restored only when the service is not on this exact track.
                    // For the current track, the live position from the ticker is used instead.
                    if (episode.audioService != null)
                    {
                        final boolean samePlaylist = episode.playlist.isSamePlaylist(episode.audioService.getPlaylist());
                        final boolean currentTrack = samePlaylist && episode.audioService.getTrackIndex() == episode.trackIndex;
                        if (currentTrack)
                        {
                            restore = false;
                        }
                    }

                    if (restore)
                    {
                        episode.restoreProgress(item.getUri());
                    }
                }
                
                // The download menu depends on the cache state just loaded.
                episode.updateDownloadMenu();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        episode.cacheBound = false;
        episode.audioCache = null;
    }
}
