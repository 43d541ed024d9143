/*
 * Updates the podcast list activity from the audio service's broadcasts, but only while the
 * service's playlist is the one this activity shows. State changes redraw the list rows, position
 * changes move the seek bar and the current-time label, and errors show their text in the track
 * title view.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

//A class to receive an IPC from the AudioService service when some specific event occurs.
public class Podcast23706$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast23706 activity;
	
    public Podcast23706$AudioServiceReceiver(Podcast23706 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        BaseAdapter adapter;
        // Checked once per broadcast: when the service is playing another playlist, or either side
        // is missing, every action is ignored so this list never shows another list's progress.
        boolean isPlayingThisPlaylist = this.activity.isPlayingThisPlaylist();
        
        if (isPlayingThisPlaylist)
        {
	        if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
	        	int type = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
	        	
	            adapter = (BaseAdapter)this.activity.getListAdapter();
	            if (adapter != null) adapter.notifyDataSetChanged();
	        } else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null until it is set and is cleared again in onStop, so position
				// broadcasts do nothing then.
				if (this.activity.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(seekPosition);
					// The time view is looked up once and kept in the activity, so later position
					// broadcasts skip findViewById.
					if (this.activity.currentTimeView == null) this.activity.currentTimeView = (TextView)this.activity.findViewById(R.id.time_current);
					if (this.activity.currentTimeView != null) this.activity.currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
				}
	        } else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        } else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
	        } else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
	        	String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
	        	// A null message is skipped; showStatusText also keeps the text so it survives
	        	// recreation.
	        	if (message != null) Podcast23706.showStatusText(this.activity, message);
	        }
        }
    }
}
