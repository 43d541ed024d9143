/*
 * Turns broadcasts from the audio service into updates on the episode screen: play and pause
 * buttons, seek bar, status text, the blinking time ticker and the go-to-current menu item. A
 * state change is applied only when it comes from player type 2 and refers to the track this
 * screen shows, both by playlist index and by item. Any other state change resets the progress
 * display to zero. Position changes are also written to the cache, so the seek bar can be restored
 * later. A track change makes the screen follow the service's new track.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23705_Episode$AudioServiceReceiver extends BroadcastReceiver
{

	final Podcast23705_Episode episode;

	public Podcast23705_Episode$AudioServiceReceiver(Podcast23705_Episode episode2)
	{
		super();
		episode = episode2;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
			AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
			// All five conditions must hold. For example, if the service moves to track 4 while
			// this screen shows track 3, the index test fails and the reset branch runs.
			if ((playerType == 2)
					&& (episode.playlist != null)
					&& (audioItem != null)
					&& (episode.playlist.getCurrentIndex() == episode.trackIndex)
					&& (audioItem.isSameItem(episode.playlist.getCurrentItem()))) {
				// The STATE extra must name a PlaybackState constant exactly; a missing or unknown
				// name makes valueOf throw.
				PlaybackState playbackState = PlaybackState.valueOf(stateString);

				episode.updatePlayButtons(playbackState == PlaybackState.Playing);

				if (playbackState == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.startTicker();
					// resolveStatus prefers the cache's status for the URI, so a cached track
					// keeps its cached label; PLAYING is used only when the cache reports NONE or
					// is unbound.
					episode.setStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					episode.pauseTicker();
					episode.setStatus(CacheStatus.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.startTicker();
					episode.setStatus(episode.resolveStatus(episode.getCurrentUrl(), CacheStatus.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					episode.startTicker();
					AudioItem item;
					if (episode.playlist != null) {
						item = episode.playlist.getItem(episode.trackIndex);
						if (item != null) {
							// The buffering text appears only for remote items the cache does not
							// hold, or when no cache is bound; local or cached items keep their
							// current status.
							if (item.isRemote() && (episode.audioCache == null || !episode.audioCache.isStored(item.getUri()))) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}

				if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
					episode.updateGotoCurrentItem();
				}
			} else {
				episode.resetProgress();
				episode.updatePlayButtons(false);
				episode.startTicker();
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
			String uri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			// isCurrentTrack rejects null, empty and non-matching URIs, so position updates for
			// other tracks are dropped entirely.
			if (episode.isCurrentTrack(uri)) {
				int position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (episode.audioCache != null) {
					// The position is stored per URI in milliseconds, the same value
					// restoreProgress and updateSeekBar read back when the track is shown again.
					episode.audioCache.putInt(uri, position);
				}
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
			// The screen is redrawn only when the index differs, so the service echoing the shown
			// track does not rebuild it.
			if (newTrackIndex != episode.trackIndex) {
				episode.showTrack(newTrackIndex);
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
			// The ERROR label is set only while the audio service is bound.
			if (episode.audioService != null) {
				episode.setStatus(CacheStatus.ERROR);
			}
		}
	}
}
