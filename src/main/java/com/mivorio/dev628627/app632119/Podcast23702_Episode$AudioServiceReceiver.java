/*
 * Turns AudioService broadcasts into updates on the episode screen. State changes are applied only
 * to the track the service plays for this screen; any other state clears the progress display.
 * Position updates move the seek bar and are saved in the cache as the file's position. Track
 * changes switch the shown track, and service errors show the ERROR status.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23702_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast23702_Episode activity;
	
	
	public Podcast23702_Episode$AudioServiceReceiver(
			Podcast23702_Episode activity) {
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			// PLAYER_TYPE defaults to 0, which fails the type-2 check below and falls through to
			// the reset branch.
			int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev628627.app632119.extra.CURRENT_ITEM");
			// The state is applied only for player type 2, when the playlist's current index
			// equals the shown trackIndex and the item matches the playlist's current item. Any
			// other state resets progress and shows the play button. STATE must name a
			// PlaybackState constant.
			if (playerType == 2 && activity.playlist != null && currentItem != null &&
					activity.playlist.getCurrentIndex() == activity.trackIndex && currentItem.isSameItem(activity.playlist.getCurrentItem())) {
				
				activity.setPlaybackState(PlaybackState.valueOf(state));
				
				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					// Once playing, the goto-current-track menu item may need to change, since it
					// depends on which playlist item the service plays.
					activity.updateGotoMenu();
				}
			}
			else {
				// Clears the time to 0:00, shows the play button and stops the blinking time,
				// because the shown track is not the one whose state changed.
				activity.resetProgress();
				activity.updatePlayButtons(false);
				activity.stopPulse();

			}
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			// isCurrentFile rejects null and empty names, so a broadcast without FILE is ignored.
			if (activity.isCurrentFile(file)) {
				int position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);

				if (activity.getSeekBar() != null) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.formatMillis(position));
				}
				
				// Saving the position under the file's URI lets restoreProgress show it again when
				// the track is reopened.
				if (activity.cacheService != null)
					activity.cacheService.putInt(file, position);
			}
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
			int newTrackIndex = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", -1);
			// An unchanged index is skipped so the views are not rebuilt; -1 is the default when
			// TRACK_INDEX is missing.
			if (newTrackIndex != activity.trackIndex)
				activity.showTrack(newTrackIndex);
		}
		else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
			// The error is shown only while the audio service is bound.
			if (activity.audioService != null) {
				activity.setPlaybackStatus(CacheStatus.ERROR);
			}
		}
	}
}
