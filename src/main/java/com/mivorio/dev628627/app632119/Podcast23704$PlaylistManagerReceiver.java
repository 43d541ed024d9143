/*
 * Handles playlist manager broadcasts for the podcast list Activity. A loaded or expanded playlist
 * replaces podcast.playlist, is synced to the audio service and redrawn, a failed load starts an
 * expansion, and an expansion error hides the refresh progress. The LOADED and EXPANDED branches
 * share their steps, except that LOADED also saves the list and EXPANDED also hides the progress.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

  /**
   * Listens for broadcasts from the PlaylistManager service that indicate if it has
   * saved, loaded or expanded the playlist.
   */
  public class Podcast23704$PlaylistManagerReceiver extends BroadcastReceiver {
    /** Provides context for the methods in this class. */
    final Podcast23704 podcast;

    /**
     * Creates the object that handles messages from the PlaylistManager service.
     *
     * @param context The Activity that receives the events.
     */
    public Podcast23704$PlaylistManagerReceiver(Podcast23704 context) { podcast = context; }

    /**
     * Chooses a branch by action. PLAYLIST_SAVED and unknown actions change nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // resume is decided before podcast.playlist is replaced, so the service's list is compared
        // with the old one.
        boolean resume = false;
        // resume stays false when no service is bound, which keeps the later audioService calls
        // from running on null. It is true when the service has no list or holds the same
        // playlist.
        if (podcast.audioService != null) {
    		Playlist current = podcast.audioService.getPlaylist();
    		if (current == null) {
    			resume = true;
    		} else {
				resume = current.isSamePlaylist(podcast.playlist);
    		}
        }
    	// Load the new playlist.
  		RepeatMode repeatMode = RepeatMode.OFF;
  		ShuffleMode shuffleMode = podcast.currentShuffleMode();
  		// The manager hands the list over through a static slot. A null result leaves the
  		// playlist, the list view and the menu unchanged.
  		Playlist newList = Podcast23704_PlaylistManager.getPlaylist();
  		if (newList != null) {
  			podcast.playlist = newList;
  			podcast.playlist.setRepeatMode(repeatMode);
  			podcast.playlist.setShuffleMode(shuffleMode);
  			// Syncing before redrawing lets newList take the service's current index and state, so
  			// the redraw shows the live track.
  			Podcast23704.syncPlaylist(podcast, podcast.playlist);
	    	Podcast23704.refreshListView(podcast, podcast.getListView());
	    	// Only this branch saves, because the EXPAND request sent by expandPlaylist already
	    	// asks the manager to save after expanding.
	    	podcast.savePlaylist();
			if (resume) {
				podcast.audioService.setPlaylist(podcast.playlist);
				podcast.audioService.resetPlayer();
			}
			// Re-runs onPrepareOptionsMenu, so the go-to-current-track item follows the new list.
			podcast.invalidateOptionsMenu();
  		}
      } else if ("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    	  // No saved list could be used, so the list is rebuilt from the track resources. The
    	  // manager later answers with PLAYLIST_EXPANDED or ERROR.
    	  podcast.expandPlaylist();
      } else if ("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
          boolean resume = false;
          if (podcast.audioService != null) {
          	Playlist current = podcast.audioService.getPlaylist();
      		if (current == null) {
      			resume = true;
      		} else {
				resume = current.isSamePlaylist(podcast.playlist);
			}
          }
        	// Load the new playlist.
    		RepeatMode repeatMode = RepeatMode.OFF;
    		ShuffleMode shuffleMode = podcast.currentShuffleMode();
    		Playlist newList = Podcast23704_PlaylistManager.getPlaylist();
    		if (newList != null) {
    			podcast.playlist = newList;
    			podcast.playlist.setRepeatMode(repeatMode);
    			podcast.playlist.setShuffleMode(shuffleMode);
    			Podcast23704.syncPlaylist(podcast, podcast.playlist);
		    	Podcast23704.refreshListView(podcast, podcast.getListView());
				if (resume) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.resetPlayer();
				}
				podcast.invalidateOptionsMenu();
    		}
            // Runs whether or not a list came back, so the spinner is cleared after every
            // expansion result.
            podcast.hideRefreshProgress();
          } else if ("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	  // Nothing to do.
          } else if ("com.mivorio.dev628627.app632119.Podcast23704.PlaylistManager.broadcast.ERROR".equals(action)) {
        	  String status = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
        	  if (status != null) {
        		  // valueOf throws IllegalArgumentException for a name that is not a
        		  // PlaylistStatus constant.
        		  PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
        		  switch (errorStatus) {
        		  // Only an expansion error needs the spinner removed; other error statuses are
        		  // left without action.
        		  case ERROR_EXPANDING: {
        			  podcast.hideRefreshProgress();
        			  break;
        		  }
        		  default: {
        			  break;
        		  }
        		  }
        	  }
          }
    }
  }
