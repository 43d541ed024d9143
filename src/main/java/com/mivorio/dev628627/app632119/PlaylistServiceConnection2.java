package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaylistServiceConnection2 implements ServiceConnection
{
    final Podcast23706    activity;
    
    PlaylistServiceConnection2(Podcast23706 parent)
    {
        this.activity = parent;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        // Bound is set before the null check below, so it is true even if no service was returned.
        activity.serviceBound = true;
        
        // This is not completely thread safe, however, it is unlikely that audio service would change during this call
        if (activity.playlist != null && activity.audioService != null)
        {
            final Playlist serviceList = activity.audioService.getPlaylist();
            // An empty service takes this activity's list. A matching list is adopted from the
            // service. A non-matching service list is left as is, and this activity keeps its own.
            if (serviceList == null || serviceList.size() == 0)
            {
                // Use the playlist that was passed in
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.resetPlayer();
                activity.audioService.setUserInitiated(true);
            }
            else if (activity.playlist.isSamePlaylist(serviceList))
            {
                // Use the playlist from the service (it may have been modified)
                activity.playlist = serviceList;
                
                // Prepare the new playlist
                activity.audioService.resetPlayer();
                activity.audioService.setUserInitiated(true);
                
                // Insure the adapter also shows the new list
                PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    // The adapter is switched to the service's list object, so the screen and the
                    // service share one instance.
                    adapter.setPlaylist(serviceList);
                }
            }


            // Force updating of playback mode on screen
            Podcast23706.refreshListView(activity, activity.getListView());
            
            // Play the first track if requested, as the screen does when it resumes
            if (activity.pendingScrollToPlaying)
            {
                // The pending flag is cleared before playing, so each request plays only once.
                activity.pendingScrollToPlaying = false;
                Podcast23706.playFirstTrack(activity);
            }
        }
        
        // Might need to disable a few things since service just came back
        activity.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        activity.serviceBound = false;
    }
}
