/*
 * Applies the playlist manager's broadcasts to the list activity. A loaded or expanded playlist is
 * read from the manager's static current playlist, given the default repeat mode and the
 * activity's play order, synced with the audio service and shown; a loaded one is also saved back.
 * When nothing could be loaded, the activity starts an expansion. A finished expansion hides the
 * refresh spinner, and so does an ERROR_EXPANDING status.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23700$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast23700 activity;

	public Podcast23700$PlaylistManagerReceiver(final Podcast23700 fromActivity)
	{
		activity = fromActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Podcast23700 activity = this.activity;
		String action = intent.getAction();

		if("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced. It is true when a service is bound
			// and either has no playlist or plays the same list as the one shown so far; only then
			// is the service moved to the new object below.
			boolean audioServicePlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = Podcast23700.getDefaultRepeatMode();
			ShuffleMode shuffleOrder = activity.getPlayOrder();

			// The result comes through the manager's static current playlist, not through the
			// intent. A null result leaves the screen as it was.
			Playlist theList = Podcast23700_PlaylistManager.getCurrentPlaylist();
			if(theList != null)
			{
				activity.playlist = theList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleOrder);
				// syncPlaylist copies the service's current index and playback state onto the new
				// list before refreshList redraws it, so the highlighted row matches what is
				// playing.
				Podcast23700.syncPlaylist(activity, activity.playlist);
				Podcast23700.refreshList(activity, activity.getListView());
				// Saving right after a load writes the list back with the repeat and shuffle modes
				// that were just applied.
				activity.savePlaylist();

				if(audioServicePlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
				}
				Podcast23700.isAutoPlayOnLoad();
				Podcast23700.isSavingPositions();
				Podcast23700.shouldAutoPlay();
				activity.invalidateOptionsMenu();
			}
		} else if("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// expandPlaylist rebuilds the list from the track resources and shows the refresh
			// spinner. The spinner is hidden by the EXPANDED branch or by an ERROR_EXPANDING
			// status.
			activity.expandPlaylist();
		} else if("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServicePlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = Podcast23700.getDefaultRepeatMode();
			ShuffleMode shuffleOrder = activity.getPlayOrder();

			Playlist theList = Podcast23700_PlaylistManager.getCurrentPlaylist();
			if(theList != null)
			{
				activity.playlist = theList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleOrder);
				Podcast23700.syncPlaylist(activity, activity.playlist);
				Podcast23700.refreshList(activity, activity.getListView());

				if(audioServicePlaying)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.resetPlayer();
				}
				Podcast23700.shouldAutoPlay();
				activity.invalidateOptionsMenu();
			}
			// Hidden even when no playlist came back, so the spinner does not stay on after an
			// expansion broadcast.
			activity.hideRefreshing();
		} else if("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("com.mivorio.dev628627.app632119.Podcast23700.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusCode = intent.getStringExtra("com.mivorio.dev628627.app632119.PlaylistManager.extra.STATUS");
			if(statusCode != null)
			{
				// valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
				// define.
				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				switch(status)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshing();
					break;
				default:
					break;
				}
			}
		}
	}
}
