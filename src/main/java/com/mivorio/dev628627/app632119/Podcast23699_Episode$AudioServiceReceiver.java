/*
 * Mirrors the audio service's playback broadcasts onto the episode screen. A state change is
 * applied only when it comes from player type 2, the playlist's current index is the shown track,
 * and the broadcast item matches the playlist's current item; any other state change returns the
 * screen to its idle look. Position updates move the seek bar and are stored in the cache as the
 * track's resume point. A track change makes the screen show the new index.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23699_Episode$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Screen being updated. It is held from construction and read on each broadcast.
	 */
	final Podcast23699_Episode episode;

	public Podcast23699_Episode$AudioServiceReceiver(Podcast23699_Episode xEpisode) {
		episode = xEpisode;
	}

		@Override
		public void onReceive(Context xContext, Intent xIntent) {
			String xAction = xIntent.getAction();

			if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(xAction)) {
				String xNewState = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
				int xPlayerType = xIntent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
				AudioItem xNowPlaying = xIntent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");

				// All of these must hold, otherwise the else branch resets the controls. Checking
				// the item as well as the index keeps a different playlist that happens to share
				// the index from driving this screen.
				if (xPlayerType == 2 && episode.playlist != null && xNowPlaying != null && episode.playlist.getCurrentIndex() == episode.trackIndex && xNowPlaying.isSameItem(episode.playlist.getCurrentItem())) {
					// valueOf fails with an exception when the STATE extra is missing or names no
					// PlaybackState.
					PlaybackState xState = PlaybackState.valueOf(xNewState);
					episode.updatePlayButtons(xState == PlaybackState.Playing);
					if (xState == PlaybackState.Playing) {
						episode.updateProgress();
						episode.stopIndicator();
						// getStatusOr keeps a more specific cached status, such as STREAMING or
						// DOWNLOADED, and falls back to PLAYING only when the cache reports NONE
						// or is unbound.
						episode.setStatus(episode.getStatusOr(episode.getCurrentUri(), CacheStatus.PLAYING));
					} else if (xState == PlaybackState.Paused) {
						// While paused, the current time blinks through the repeating timer.
						episode.startIndicator();
						episode.setStatus(CacheStatus.PAUSED);
					} else if (xState == PlaybackState.Stopped) {
						episode.resetProgress();
						episode.stopIndicator();
						episode.setStatus(episode.getStatusOr(episode.getCurrentUri(), CacheStatus.STOPPED));
					} else if (xState == PlaybackState.Preparing) {
						episode.stopIndicator();
						if (episode.playlist != null) {
							AudioItem xCurrentItem = episode.playlist.getItem(episode.trackIndex);
							if (xCurrentItem != null && xCurrentItem.isDownloadable()) {
								// "Buffering" is shown only for a downloadable item the cache does
								// not hold, or when the cache is unbound.
								if (episode.audioCache == null || !episode.audioCache.isStored(xCurrentItem.getUri())) {
									episode.setStatusText(episode.getString(R.string.buffering));
								}
							}
						}
					}
					// The go-to-current-track menu item is re-checked only when playback starts.
					if (PlaybackState.valueOf(xNewState) == PlaybackState.Playing) {
						episode.updateOptionsVisibility();
					}
				} else {
					// A broadcast about another player, playlist or track must not leave this
					// screen showing progress or a pause button.
					episode.resetProgress();
					episode.updatePlayButtons(false);
					episode.stopIndicator();
				}
			} else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(xAction)) {
				String xCurrentItemUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
				// isCurrentTrack rejects a null or empty FILE extra.
				if (episode.isCurrentTrack(xCurrentItemUri)) {
					int xPosition = xIntent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
					if (episode.getSeekBar() != null) {
						episode.seekBar.setProgress(xPosition);
						episode.setCurrentTimeText(TimeFormatter.formatMillis(xPosition));
					}
					if (episode.audioCache != null) {
						// Saving every position update is what lets restoreProgress put the bar
						// back when the track is opened later.
						episode.audioCache.putInt(xCurrentItemUri, xPosition);
					}
				}
			} else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(xAction)) {
			} else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(xAction)) {
				// -1 is the default when the extra is absent. Only an index that differs from the
				// shown one triggers a redraw.
				int xCurrentItemIndex = xIntent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
				if (xCurrentItemIndex != episode.trackIndex) {
					episode.showTrack(xCurrentItemIndex);
				}
			} else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(xAction)) {
				// The error is shown only while the player is bound.
				if (episode.audioService != null) {
					episode.setStatus(CacheStatus.ERROR);
				}
			}
		}

}
