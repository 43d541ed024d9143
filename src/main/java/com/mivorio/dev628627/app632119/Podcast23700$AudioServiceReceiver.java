/*
 * Mirrors audio service broadcasts into the list activity, but only while the service plays this
 * activity's own playlist. A state change redraws the list, a position change moves the seek bar
 * and the time text, and an error message goes to the status text. The other matched actions
 * change nothing.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Podcast23700$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast23700 activity;

	public Podcast23700$AudioServiceReceiver(final Podcast23700 fromActivity)
	{
		activity = fromActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final Podcast23700 activity = this.activity;
		String action = intent.getAction();

		// isPlayingPlaylist is false when no service is bound or when it plays another list, so
		// broadcasts about another list never touch this screen.
		if(!activity.isPlayingPlaylist())
		{
			return;
		}
		if("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action))
		{
			String new_state_name = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
			int player_type = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);

			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		} else if("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
			SeekBar seek_bar = activity.seekBar;
			// onStop sets seekBar to null, so a position that arrives while the activity is
			// stopped is dropped.
			if(seek_bar != null)
			{
				int seek_position = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(seek_position);
				// The same millisecond value drives both the bar's progress and the text that
				// formatPosition builds for the time view.
				Podcast23700.setCurrentTime(activity, Podcast23700.formatPosition(seek_position));
			} else {
				Podcast23700.isSavingPositions();
			}
		} else if("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			Podcast23700.isNowPlayingShown();
		} else if("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
		} else if("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
			String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
			if(message != null)
			{
				Podcast23700.showStatusText(activity, message);
			}
		}
	}
}
