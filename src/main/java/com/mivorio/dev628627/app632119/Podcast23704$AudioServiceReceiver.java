package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

  /**
   * Defines a BroadcastReceiver that listens for events from the audio service.
   */
  public class Podcast23704$AudioServiceReceiver extends BroadcastReceiver {
    /** Provides context for the methods in this class. */
    final Podcast23704 podcast;

    /**
     * Creates the object that handles messages from the audio service.
     *
     * @param context The Activity that receives the events.
     */
    public Podcast23704$AudioServiceReceiver(Podcast23704 context) {
      super();
      podcast = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (podcast.isCurrentPlaylistPlaying()) { // Only show events for the playlist this Activity displays.
        if ("com.mivorio.dev628627.app632119.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATE");
          intent.getIntExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 0);
          BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev628627.app632119.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates reach the seek bar and the time text only while seekBar is set.
          if (podcast.seekBar != null) {
              int seekPosition = intent.getIntExtra("com.mivorio.dev628627.app632119.extra.SEEK_POSITION", 0);
              podcast.seekBar.setProgress(seekPosition);
              Podcast23704.setCurrentTime(podcast, Podcast23704.formatSeekPosition(seekPosition));
          }
        } else if ("com.mivorio.dev628627.app632119.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Nothing to do.
        } else if ("com.mivorio.dev628627.app632119.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do.
        } else if ("com.mivorio.dev628627.app632119.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
          // An error replaces the status line and is kept in statusText across a rotation.
          if (message != null) {
            Podcast23704.setTrackTitle(podcast, message);
          }
        }
      }
    }
  }
