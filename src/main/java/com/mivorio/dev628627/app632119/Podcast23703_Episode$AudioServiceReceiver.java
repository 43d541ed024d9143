/*
 * Turns audio service broadcasts into updates of the episode screen's play and pause buttons, seek
 * bar, blinking time and status line. A state change applies only when it comes from player type 2
 * and concerns the playlist's current item, at the index this screen shows. Any other state change
 * resets the progress and shows the play button. Position changes for the shown file move the seek
 * bar and are saved in the cache. A track change from the service loads that track into the
 * screen.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23703_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast23703_Episode episode;

	public Podcast23703_Episode$AudioServiceReceiver(Podcast23703_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
			AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");

			// Both the index check and isSameItem must pass. A null item or playlist, or another
			// player type, sends the broadcast to the reset branch below.
			boolean isRightItem = playerType == 2 && episode.playlist != null && item != null
					&& ((episode.playlist.getCurrentIndex() == episode.currentTrack) && item.isSameItem(episode.playlist.getCurrentItem()));
			if (isRightItem) {
				// A missing state extra makes valueOf throw NullPointerException, and an unknown
				// name makes it throw IllegalArgumentException.
				PlaybackState newState = PlaybackState.valueOf(state);
				episode.updatePlayPauseButtons((newState == PlaybackState.Playing));

				/*
				 * If the media player stopped and playback is halted update the status
				 */
				if (newState == PlaybackState.Playing) {
					episode.updateSeekBar();
					episode.stopTimer();
					episode.setStatusText(episode.statusOrDefault(
							episode.getCurrentFile(),
							CacheStatus.PLAYING));
				} else if (newState == PlaybackState.Paused) {
					// While paused the timer blinks the current time. Playing, stopped and
					// preparing each stop the timer, which also leaves the time visible.
					episode.startTimer();
					episode.setStatusText(CacheStatus.PAUSED);
				} else if (newState == PlaybackState.Stopped) {
					episode.resetProgress();
					episode.stopTimer();
					episode.setStatusText(episode.statusOrDefault(
							episode.getCurrentFile(),
							CacheStatus.STOPPED));
				} else if (newState == PlaybackState.Preparing) {
					episode.stopTimer();

					if (episode.playlist != null) {
						AudioItem itemPlaying = episode.playlist.getItem(episode.currentTrack);
						// Buffering is shown only for a remote item that is not yet stored in the
						// cache.
						if (itemPlaying != null && itemPlaying.isRemote()
								&& ((episode.audioCache == null) || !episode.audioCache.isStored(itemPlaying.getUri()))) {
							episode.setStatusMessage(episode.getString(R.string.buffering));
						}
					}
				}
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					episode.updateGotoMenu();
				}
			} else {
				episode.resetProgress();
				episode.updatePlayPauseButtons(false);
				episode.stopTimer();
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if (episode.isCurrentFile(file)) {
				// The position defaults to 0 when the extra is missing. The same value becomes the
				// file's saved offset, which restoreProgress and updateSeekBar read back later.
				int position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				}

				if (episode.audioCache != null) {
					episode.audioCache.putInt(file, position);
				}
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			/* Do nothing for this */
		} else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
			int trackIndex = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
			// The index defaults to -1. loadTrack changes nothing when the playlist returns no
			// item for the index.
			if (trackIndex != episode.currentTrack) {
				episode.loadTrack(trackIndex);
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
			// The error label appears only while an audio service is bound.
			if (episode.audioService != null) {
				episode.setStatusText(CacheStatus.ERROR);
			}
		}
	}
}
