/*
 * Keeps the list, seek bar and time text in step with the player service, but only while the
 * service plays this activity's playlist; the isPlayingPlaylist check drops broadcasts about any
 * other playlist. The activity registers it in onStart and unregisters it in onStop.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

// audio service broadcast receiver
public class Podcast23698$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast23698 activity;

	public Podcast23698$AudioServiceReceiver(Podcast23698 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast23698 activity = this.activity;
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
				int type = intent
						.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);

				// update list
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// onStop sets seekBar to null, so position updates are skipped until the field is
				// set again.
				if (activity.seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev628627.app632119.extra.SEEK_POSITION",
									0);
					activity.seekBar.setProgress(position);
					// The time view is looked up once and kept in the shared field, which
					// UpdateTask and ProgressTask also read.
					if (activity.timeCurrentView == null)
						activity.timeCurrentView = (TextView) activity
								.findViewById(R.id.time_current);
					if (activity.timeCurrentView != null)
						activity.timeCurrentView
								.setText(TimeFormatter
										.formatMillis(position));
				}
			} else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				// A null message leaves the current status text as it is.
				if (message != null)
					activity.setStatusText(message);
			}
		}
	}
}
