/*
 * Keeps the activity's playback display in step with the audio service's broadcasts, but only
 * while the service plays the activity's own playlist. State changes redraw the list, position
 * changes move the seek bar and time label, and errors replace the track title.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast23703$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast23703 podcast;

	public Podcast23703$AudioServiceReceiver(Podcast23703 podcast) {
		super();
		this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts about another playlist, or ones arriving while no service is bound, are
		// dropped before the action is checked.
		boolean isPlayingThisPlaylist = podcast.isPlayingThisPlaylist();
		if (!isPlayingThisPlaylist) {
			return;
		}
		if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
			intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
			BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED"
				.equals(action)) {
			// Nothing is drawn without a seek bar; the position in milliseconds sets the bar's
			// progress and, once formatted, the time text.
			if (podcast.seekBar != null) {
				int pos = intent.getIntExtra(
						"com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
				podcast.seekBar.setProgress(pos);
				String time = TimeFormatter.formatMillis(pos);
				// The time view is looked up once and then kept on the activity.
				if (podcast.timeCurrentView == null) {
					podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
				}
				if (podcast.timeCurrentView != null) {
					podcast.timeCurrentView.setText(time);
				}
			}
		} else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED"
				.equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.broadcast.ERROR"
				.equals(action)) {
			String message = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
			// showTrackTitle also stores the text, so it comes back after a restart through the
			// saved state.
			if (message != null) {
				podcast.showTrackTitle(message);
			}
		}
	}
}
