package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Playlist manager broadcast receiver
public class Podcast23698$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * The activity whose playlist this receiver replaces.
	 */
	final Podcast23698 activity;

	public Podcast23698$PlaylistManagerReceiver(Podcast23698 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// hand the new playlist to the service if it has none or is using this one
			boolean autoplay = (activity.audioService != null ? 
					(activity.audioService.getPlaylist() != null ? 
							activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist) 
							: true)
					: false);
			Playlist newPlaylist = Podcast23698_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				updatePlaylist(newPlaylist);
				activity.updateListAdapter(activity.getListView());
				// A loaded playlist is saved again straight away.
				activity.savePlaylist();
				if (autoplay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
				}
				activity.invalidateOptionsMenu();
			}
		}
		else if ("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// no stored playlist, expand it
			activity.expandPlaylist();
		}
		else if ("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// hand the new playlist to the service if it has none or is using this one
			boolean autoplay = (activity.audioService != null ? 
					(activity.audioService.getPlaylist() != null ? 
							activity.audioService
							.getPlaylist().isSamePlaylist(activity.playlist) 
							: true)
					: false);
			Playlist newPlaylist = Podcast23698_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				updatePlaylist(newPlaylist);
				activity.updateListAdapter(activity.getListView());
				if (autoplay) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
				}
				activity.invalidateOptionsMenu();
			}
			// Progress is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		}
		else if ("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do
		}
		else if ("com.mivorio.dev628627.app632119.Podcast23698.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for an unknown status name. Only
				// ERROR_EXPANDING hides the progress.
				PlaylistStatus playlistStatus =
					PlaylistStatus.valueOf(status);
				switch(playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Installs the new playlist with repeat OFF and the current playback order, then syncs the
	 * bound player.
	 */
	private void updatePlaylist(Playlist newPlaylist) {
		// set repeat mode and track order on the playlist we got back
		RepeatMode newRepeatMode = RepeatMode.OFF;
		ShuffleMode order = activity.getPlaybackOrder();
		activity.playlist = newPlaylist;
		activity.playlist.setRepeatMode(newRepeatMode);
		activity.playlist.setShuffleMode(order);
		// update the player's, if any, view of the playlist
		Playlist playlist = activity.playlist;
		if (activity.audioService != null && playlist != null) {
			Playlist oldPlaylist = activity.audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.validate();
				// A different instance of the same playlist keeps the playing track. The old index
				// is used if it still matches, else the item is looked up by item and then by uri.
				// An invalid index leaves the new current index as it was.
				if (!oldPlaylist.isIdentical(activity.playlist)) {
					// leave the service alone if it plays another playlist
					if (!oldPlaylist.isSamePlaylist(playlist))
						return;
					// carry the current track over to the new playlist
					int index = oldPlaylist.getCurrentIndex();
					if (!playlist.isValidIndex(index) ||
							!AudioItem.isSame(playlist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem audio = activity.audioService.getCurrentItem();
						if (audio != null) {
							index = playlist.indexOf(audio);
							if (index == -1)
								index = playlist.indexOfUri(audio.getUri());
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				playlist.setPlaybackState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.resetPlayer();
		}
	}
}
