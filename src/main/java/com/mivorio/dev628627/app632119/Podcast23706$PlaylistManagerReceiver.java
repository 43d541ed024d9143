/*
 * Applies the playlist manager's broadcasts to the podcast list activity. When a saved playlist is
 * loaded or a new one is expanded, the manager's current playlist becomes the activity's, gets
 * repeat off and the activity's playback order, is synced with the audio service and bound to the
 * list. Only a load writes the playlist back, since an expansion is asked to save after expanding.
 * A failed load falls back to expanding, which ends in PLAYLIST_EXPANDED or ERROR; the first
 * always hides the refresh progress, the second only for ERROR_EXPANDING.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23706$PlaylistManagerReceiver extends BroadcastReceiver {
	
    final Podcast23706 activity;
    
    public Podcast23706$PlaylistManagerReceiver(Podcast23706 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
    	boolean switchPlaylist = false;
    	
        if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// switch the service over only if it has no playlist or is already on this one
        	if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
        		switchPlaylist = true;
        	}
        	// The switch decision above is made before the activity's playlist is replaced, so it
        	// compares the service's list with the one shown until now.
        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = this.activity.getPlaybackOrder();
        	// A null playlist from the manager leaves the activity's list unchanged.
        	Playlist p = Podcast23706_PlaylistManager.getCurrentPlaylist();
        	
        	if (p != null) {
        		this.activity.playlist = p;
            	this.activity.playlist.setRepeatMode(repeatMode);
            	this.activity.playlist.setShuffleMode(shuffleMode);

            	// syncServicePlaylist carries the service's current track and playback state into
            	// the new list before the list view is rebound to it.
            	Podcast23706.syncServicePlaylist(this.activity, this.activity.playlist);
    			Podcast23706.refreshListView(this.activity, this.activity.getListView());
    			// Saving goes back through the manager; the expanded branch skips this step.
    			this.activity.savePlaylist();

    			if (switchPlaylist) {
    				this.activity.audioService.setPlaylist(this.activity.playlist);
    				this.activity.audioService.resetPlayer();
    			}

	    		// Rebuilds the options menu so the go-to-current-track item reflects the new
	    		// playlist.
	    		this.activity.invalidateOptionsMenu();
        	}
        } else if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// No usable saved copy, so the playlist is rebuilt from resources; the manager answers
        	// later with PLAYLIST_EXPANDED or ERROR.
        	this.activity.expandPlaylist();
        } else if ("com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
        		switchPlaylist = true;
        	}
        	RepeatMode repeatMode = RepeatMode.OFF;
        	ShuffleMode shuffleMode = this.activity.getPlaybackOrder();
        	Playlist p = Podcast23706_PlaylistManager.getCurrentPlaylist();
        	if (p != null) {
        		this.activity.playlist = p;

            	this.activity.playlist.setRepeatMode(repeatMode);
            	this.activity.playlist.setShuffleMode(shuffleMode);

            	Podcast23706.syncServicePlaylist(this.activity, this.activity.playlist);
    			Podcast23706.refreshListView(this.activity, this.activity.getListView());

    			if (switchPlaylist) {
    				this.activity.audioService.setPlaylist(this.activity.playlist);
    				this.activity.audioService.resetPlayer();
    			}

	    		this.activity.invalidateOptionsMenu();
        	}

            // Hidden even when the manager returned no playlist, so the spinner never stays on
            // after an expansion ends.
            this.activity.hideProgress();
        } else if (!"com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        		&& "com.mivorio.dev628627.app632119.Podcast23706.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String playlistStatus = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
        	if (playlistStatus != null) {
        		// valueOf throws IllegalArgumentException if STATUS holds a name PlaylistStatus
        		// does not define.
        		PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
        		switch (status) {
        			case ERROR_EXPANDING:
        				this.activity.hideProgress();
        			break;
        			default:
        			break;
        		}
        	}
        }
    }

}
