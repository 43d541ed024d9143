/*
 * Binds the playlist screen to the audio cache service. On connect it stores the service and
 * selects the screen's cache file. If the player service already holds the same playlist, it marks
 * that playback as user-initiated. It then hands the cache to the list adapter and redraws the
 * list. On disconnect it clears the reference and detaches the adapter.
 */
package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection
{
    final Podcast23706    activity;
    
    CacheServiceConnection2(Podcast23706 parent)
    {
        this.activity = parent;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        // The binder is cast to ServiceBinder and its service to AudioCacheService, so binding
        // another kind of service here throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.audioCacheConnected = true;
        
        // Prepare the audio cache service
        activity.audioCacheService.switchCache("Podcast23706_cache.dat");
        // The player service or the playlist may still be null here, because each service
        // connection arrives on its own.
        if (activity.audioService != null && activity.playlist != null)
        {
            if (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()))
            {
                activity.audioService.setUserInitiated(true);
            }
        }

        // Update cache on the list view
        final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
        if (adapter != null)
        {
            adapter.setAudioCache(activity.audioCacheService);
        }

        // Force updating of playback mode on screen
        Podcast23706.refreshListView(activity, activity.getListView());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        activity.audioCacheConnected = false;
        activity.audioCacheService = null;
        
        // Update cache on the list view
        final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
        // The adapter is detached as well, so it stops reading cache state from a service that is
        // gone.
        if (adapter != null)
        {
            adapter.setAudioCache(null);
        }
    }
}
