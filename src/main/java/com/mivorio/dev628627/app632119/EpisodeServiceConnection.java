package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * This is the implementation of the asynchronous Audio Service connection callback interface (from the Android Service Framework)
 */
final class EpisodeServiceConnection implements ServiceConnection
{
    final Podcast23705_Episode    episode;

    EpisodeServiceConnection(Podcast23705_Episode episode)
    {
        this.episode = episode;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
        // Grab a pointer to the audio service
        episode.audioService = (AudioService)((ServiceBinder)service).getService();
        // The binder may return no service, in which case nothing is marked bound.
        if (episode.audioService != null)
        {
            episode.playerBound = true;
            episode.updateSeekBar();
            
            // This is not completely thread safe, however, it is unlikely that audio service would change during this call
            if (episode.playlist != null)
            {
                final Playlist serviceList = episode.audioService.getPlaylist();
                
                // There are four cases. An empty service takes this list; a matching list is
                // adopted from the service; a list that is preparing, playing or paused is left
                // alone; any other list is replaced.
                if (serviceList == null || serviceList.size() == 0)
                {
                    // Use the playlist that was passed in
                    episode.audioService.setPlaylist(episode.playlist);
                    // prepare follows setPlaylist so the service works from the list it was just
                    // given.
                    episode.audioService.resetPlayer();
                }
                else if (episode.playlist.isSamePlaylist(serviceList))
                {
                    // Use the playlist from the service (it may have been modified)
                    episode.playlist = serviceList;
                }
                else if (serviceList.getPlaybackState() == PlaybackState.Preparing ||
                        serviceList.getPlaybackState() == PlaybackState.Playing ||
                        serviceList.getPlaybackState() == PlaybackState.Paused)
                {
                    // The existing playlist is more interesting
                }
                else
                {
                    // Replace the playlist
                    episode.audioService.setPlaylist(episode.playlist);
                    episode.audioService.resetPlayer();
                }
                
                // Menu items depend on the bound service and on the playlist chosen above.
                episode.invalidateOptionsMenu();

                // Handle paused UI
                if (episode.audioService != null &&
                        episode.playlist.getCurrentIndex() == episode.trackIndex &&
                        episode.audioService.state == PlaybackState.Paused)
                {
                    // One extra test to be sure this is an unpause operation
                    final AudioItem item = episode.playlist.getCurrentItem();
                    // Index and paused state alone could match a different item at the same index.
                    if (item != null && item.isSameItem(episode.audioService.getCurrentItem()))
                    {
                        episode.pauseTicker();
                    }
                }
            }
            else
            {
                // Check playlist from the audio service and show it if applicable
                final Playlist playlist = episode.audioService.getPlaylist();
                // With no playlist of its own, the episode adopts the service's list only when it
                // is non-empty and the playback mode is 2.
                if (playlist != null && playlist.size() > 0 && episode.audioService.getOwnerType() == 2)
                {
                    // Verify this is an appropriate playlist for this activity
                    final String episodeClassName = episode.getClass().getName();
                    // The list must belong to this activity, either by exact name or by class-name
                    // substring.
                    if (episodeClassName.equals(playlist.getEpisodeClassName()) ||
                            episodeClassName.contains(playlist.getFolder()))
                    {
                        episode.playlist = playlist;
                        episode.showTrack(episode.playlist.getCurrentIndex());
                    }
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
        // Clearing the reference makes later null checks skip service calls.
        episode.playerBound = false;
        episode.audioService = null;
    }
}
