/*
 * Mirrors the audio service's state, position and error broadcasts into the podcast list activity,
 * but only while the service's playlist is the one the activity shows. Broadcasts about another
 * playlist are dropped entirely. Position updates drive the seek bar and the elapsed-time text,
 * state changes redraw the list rows, and errors replace the track title line.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
    	final Podcast23705 podcast;

		public AudioServiceReceiver(Podcast23705 podcast)
		{
			super();
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// isPlayingCurrentPlaylist is false while either the service or the playlist is null,
			// so nothing below runs until both exist.
			if (this.podcast.isPlayingCurrentPlaylist())
			{
				if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
					BaseAdapter base = (BaseAdapter) this.podcast.getListAdapter();
					if (base != null)
						base.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are shown only when the activity has a seek bar. The time
					// view is looked up on first use and cached on the activity for later
					// broadcasts.
					if (this.podcast.seekBar != null)
					{
						final int seekPos = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
						this.podcast.seekBar.setProgress(seekPos);
						final String timeDisplay = TimeFormatter.formatMillis(seekPos);
						if (this.podcast.timeCurrentView == null)
							this.podcast.timeCurrentView = (TextView) this.podcast.findViewById(R.id.time_current);
						if (this.podcast.timeCurrentView != null)
							this.podcast.timeCurrentView.setText(timeDisplay);
					}
				}
				else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action))
				{
					final String error = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
					// showTrackTitle also stores the text as the activity's status text, which is
					// saved as StatusText and shown again after the activity is recreated.
					if (error != null)
						this.podcast.showTrackTitle(error);
				}
			}
		}
    }
