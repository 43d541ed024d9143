/*
 * Relays the audio service's playback broadcasts to the podcast list activity, but only while the
 * service plays this activity's playlist. State changes redraw the rows, position updates move the
 * seek bar and time text, and errors become the status text.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast23699$AudioServiceReceiver extends BroadcastReceiver
    {
    final
        Podcast23699
            activity;


    public Podcast23699$AudioServiceReceiver(Podcast23699 activity)
        {
        this.activity = activity;
        }


    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        // Broadcasts about another playlist are dropped entirely, so rows and the seek bar never
        // reflect a list this screen is not showing.
        if (activity.isServicePlayingPlaylist())
            {
            if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action))
            {
            String
                currentState = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
            int
                playerType = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
            final BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action))
            {
            // onStop sets the seek bar to null, and while it is null position broadcasts change
            // nothing.
            if (activity.progressSeekBar != null)
                {
                // The position is passed to TimeFormatter.formatMillis, so it is in milliseconds;
                // a missing extra reads as 0.
                int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
                activity.progressSeekBar.setProgress(seekPosition);
                activity.setTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action))
            {
            String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
            // A null message leaves the status text as it was, while an empty one clears it.
            if (errorMessage != null)
                {
                activity.setStatusText(errorMessage);
                }
            }
        }
        }
    }
