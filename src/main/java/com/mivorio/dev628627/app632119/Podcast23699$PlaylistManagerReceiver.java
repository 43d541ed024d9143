/*
 * Handles the playlist manager service's broadcasts for the podcast list activity. A loaded or
 * expanded playlist is read from Podcast23699_PlaylistManager.getCurrentPlaylist, given repeat off
 * and the activity's play order, installed as the activity's playlist, synced to the service and
 * bound to the list; a loaded one is also saved back. A failed load starts an expansion instead.
 * An expansion error only stops the refresh spinner.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23699$PlaylistManagerReceiver extends BroadcastReceiver
    {
    final
        Podcast23699
            activity;


    public Podcast23699$PlaylistManagerReceiver(Podcast23699 activity)
        {
        this.activity = activity;
        }


    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if ("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // Computed before activity.playlist is replaced, so it compares the service's list
            // with the old playlist. It is true when the service holds no list or plays the one
            // being replaced, and then the new list is handed over and the player reset below.
            boolean
                syncService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
                                activity.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            ShuffleMode shuffleMode = activity.getPlayOrder();

            // The manager hands the result over through static state; null leaves the activity's
            // current list in place.
            Playlist
                playlist = Podcast23699_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.bindPlaylistAdapter(activity.getListView());

                // Saving goes through savePlaylist, which publishes this playlist again and sends
                // the SAVE action to the manager.
                activity.savePlaylist();

                if (syncService)
                {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.resetPlayer();
                }

                activity.invalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // When nothing could be loaded, the list is rebuilt from the resource arrays by
                // expandPlaylist, which also shows the refresh spinner.
                activity.expandPlaylist();
                }
                else
                if ("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                    boolean
                        syncService = activity.audioService != null
                            && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
                                        activity.playlist));
                    RepeatMode
                        repeatMode = RepeatMode.OFF;
                    ShuffleMode
                        shuffleMode = activity.getPlayOrder();

                    // Same steps as for a loaded playlist except the save, because expandPlaylist
                    // already asks the manager to save after expanding.
                    Playlist
                        playlist = Podcast23699_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null)
                        {
                        this.activity.playlist = playlist;
                        this.activity.playlist.setRepeatMode(repeatMode);
                        this.activity.playlist.setShuffleMode(shuffleMode);
                        this.activity.syncServicePlaylist(this.activity.playlist);
                        this.activity.bindPlaylistAdapter(this.activity.getListView());

                        if (syncService)
                            {
                            this.activity.audioService.setPlaylist(this.activity.playlist);
                            this.activity.audioService.resetPlayer();
                            }

                        this.activity.invalidateOptionsMenu();
                        }

                    // The spinner is hidden even when no playlist came back, so the refresh action
                    // does not stay busy.
                    this.activity.hideRefreshProgress();
                    }
                    else if ("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else
                        if ("com.mivorio.dev628627.app632119.Podcast23699.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                            String
                                playlistStatusName = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
                            if (playlistStatusName != null)
                                {
                                // valueOf throws IllegalArgumentException for a STATUS name that
                                // is not a PlaylistStatus constant.
                                PlaylistStatus
                                    errorStatus = PlaylistStatus.valueOf(playlistStatusName);
                                switch (errorStatus)
                                    {
                                    // Only an expansion error ends the refresh spinner; other
                                    // statuses change nothing here.
                                    case ERROR_EXPANDING:
                                        this.activity.hideRefreshProgress();
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
        }
    }
