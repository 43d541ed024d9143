/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist replaces
 * the activity's playlist, gets repeat OFF and the activity's playback order, is synced to the
 * audio service and redrawn. A failed load falls back to expanding from the track resources. The
 * end of an expansion, whether it succeeded or failed, hides the refresh spinner.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23703$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast23703 podcast;
	
	public Podcast23703$PlaylistManagerReceiver(Podcast23703 podcast) {
		super();
		this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced, so it compares the service's list
			// with the old one; a bound service holding no playlist counts as ours.
			boolean isPlayingOurPlaylist = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null
						|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleOrder = podcast.getPlaybackOrder();
			Playlist loadedPlaylist = Podcast23703_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleOrder);
				// syncServicePlaylist hands the new list to the service with the service's current
				// track still selected; the later setPlaylist only runs when the service was on
				// the old list.
				podcast.syncServicePlaylist(podcast.playlist);
				podcast.updateListView(podcast.getListView());
				// Only a loaded playlist is saved here; the expand request already asks the
				// manager to save after expanding.
				podcast.savePlaylist();
				if (isPlayingOurPlaylist) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.resetPlayer();
				}

				podcast.invalidateOptionsMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so it is built again from the track resources.
			podcast.expandPlaylist();
		} else if ("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlayingOurPlaylist = podcast.audioService != null
					&& (podcast.audioService.getPlaylist() == null
						|| podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			ShuffleMode shuffleOrder = podcast.getPlaybackOrder();
			Playlist loadedPlaylist = Podcast23703_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				podcast.playlist = loadedPlaylist;
				podcast.playlist.setRepeatMode(repeatMode);
				podcast.playlist.setShuffleMode(shuffleOrder);
				podcast.syncServicePlaylist(podcast.playlist);
				podcast.updateListView(podcast.getListView());
				if (isPlayingOurPlaylist) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.resetPlayer();
				}

				podcast.invalidateOptionsMenu();
			}
			// Hidden even when no playlist came back, so the spinner can't stay on.
			podcast.hideRefreshProgress();
		} else if ("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.Podcast23703.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a name the enum lacks;
				// ERROR_EXPANDING is the only status that leads to any step.
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						podcast.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
