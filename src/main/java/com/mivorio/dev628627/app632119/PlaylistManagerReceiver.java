/*
 * Reacts to the playlist manager service's broadcasts on behalf of the podcast list activity. For
 * a loaded or expanded playlist, it takes the playlist from the manager's static slot, applies the
 * activity's shuffle order and repeat OFF, syncs it into the audio service and binds it to the
 * list. A failed load falls back to the activity's expandPlaylist, and an expansion error only
 * stops the refresh spinner. Only the LOADED path saves the playlist back.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    	final Podcast23705 podcast;
    	
		public PlaylistManagerReceiver(Podcast23705 podcast)
		{
			super();
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Captured before playlist is replaced. It is true when the service has no
				// playlist yet or holds the same playlist the activity had; in that case the
				// service is handed the new copy and its player is reset below.
				final boolean wasPlaying = this.podcast.audioService != null 
						&& (this.podcast.audioService.getPlaylist() == null 
						|| this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
			    final ShuffleMode order = this.podcast.getPlaybackOrder();
			    // Whatever the manager last stored is read here. When it is null, the activity's
			    // playlist, the list and the menu stay as they were.
			    final Playlist loaded = Podcast23705_PlaylistManager.getPlaylist();
			    if (loaded != null)
			    {
			    	this.podcast.playlist = loaded;
			    	this.podcast.playlist.setRepeatMode(repeatMode);
			    	this.podcast.playlist.setShuffleMode(order);
					// syncServicePlaylist runs before bindListAdapter, so the new playlist already
					// carries the service's current index and playback state when the rows are
					// drawn.
					this.podcast.syncServicePlaylist(this.podcast.playlist);
					this.podcast.bindListAdapter(this.podcast.getListView());
					this.podcast.savePlaylist();
					if (wasPlaying)
					{
						this.podcast.audioService.setPlaylist(this.podcast.playlist);
						this.podcast.audioService.resetPlayer();
					}
					this.podcast.invalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved playlist, the list is built by sending an EXPAND request
				// for the bundled track arrays. The answer comes back here as PLAYLIST_EXPANDED or
				// ERROR.
				this.podcast.expandPlaylist();
			}
			else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean wasPlaying = this.podcast.audioService != null 
						&& (this.podcast.audioService.getPlaylist() == null 
						|| this.podcast.audioService.getPlaylist().isSamePlaylist(this.podcast.playlist));
				final RepeatMode repeatMode = RepeatMode.OFF;
			    final ShuffleMode order = this.podcast.getPlaybackOrder();
			    final Playlist loaded = Podcast23705_PlaylistManager.getPlaylist();
			    if (loaded != null)
			    {
			    	this.podcast.playlist = loaded;
			    	this.podcast.playlist.setRepeatMode(repeatMode);
			    	this.podcast.playlist.setShuffleMode(order);
					this.podcast.syncServicePlaylist(this.podcast.playlist);
					this.podcast.bindListAdapter(this.podcast.getListView());
					if (wasPlaying)
					{
						this.podcast.audioService.setPlaylist(this.podcast.playlist);
						this.podcast.audioService.resetPlayer();
					}
					this.podcast.invalidateOptionsMenu();
				}
		        // This runs even when no playlist came back, so the refresh spinner is stopped
		        // after every expansion reply.
		        this.podcast.hideRefreshProgress();
			}
			else if ("com.mivorio.dev628627.app632119.Podcast23705.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case	ERROR_EXPANDING :
						this.podcast.hideRefreshProgress();
						break;
					default :
						break;
						
					}
				}
			}
		}
    }
