package com.mivorio.dev628627.app632119;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the playlist screen to the audio service and decides whose playlist is used.
 */
final class PlaylistServiceConnection implements ServiceConnection {
    private final Podcast23705 podcast;

    PlaylistServiceConnection(Podcast23705 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        podcast.audioService = (AudioService) ((ServiceBinder) service).getService();

        podcast.serviceConnected = true;


        if (podcast.playlist != null && podcast.audioService != null) {
            Playlist newPlayList = podcast.audioService.getPlaylist();
            if (newPlayList == null || newPlayList.size() == 0) {
                // If audio service doesn't have a playlist yet or it's empty,
                // set it with this activity's playlist
                podcast.audioService.setPlaylist(podcast.playlist);
                podcast.audioService.resetPlayer();
                podcast.audioService.setUserInitiated(true);
            } else if (podcast.playlist.isSamePlaylist(newPlayList)) {
                // If audio service has a matching playlist, use the service's playlist
                podcast.playlist = newPlayList;
                // Adopting the service's instance keeps both sides on one playlist object. The
                // adapter is pointed at that same instance.
                podcast.audioService.resetPlayer();
                podcast.audioService.setUserInitiated(true);
                PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlayList);
                }
            }

            // Also reached when the service holds a different non-empty playlist, which is left as
            // it is.
            // Refreshing the list also starts the first track when restorePending is set.
            podcast.bindListAdapter(podcast.getListView());
        }
        // The menu is rebuilt even when the playlist or service is missing.
        podcast.invalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        podcast.serviceConnected = false;
    }
}
