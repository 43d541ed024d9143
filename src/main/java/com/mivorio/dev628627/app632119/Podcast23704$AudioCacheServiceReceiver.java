/*
 * Handles audio cache broadcasts for the podcast list Activity it holds. Status changes and cache
 * loads redraw the list, deletions and errors become toasts, and a finished or already-cached
 * download of a track in the current playlist can start playback. The Activity registers an
 * instance in onStart and unregisters it in onStop.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/**
 * Defines a BroadcastReceiver that listens for events from the AudioCacheService.
 */
public class Podcast23704$AudioCacheServiceReceiver extends BroadcastReceiver {
  /** Provides context for the methods in this class. */
  final Podcast23704 podcast;

  /**
   * Creates the object that handles messages from the audio cache service.
   *
   * @param context The Activity that receives the events.
   */
  public Podcast23704$AudioCacheServiceReceiver(Podcast23704 context) { podcast = context; }

  /**
   * Chooses a branch by comparing the action with each broadcast name. Actions that match none of
   * them, and CANCELLED, change nothing.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();
	if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	  // The adapter stays null until refreshList has set one, so before the list is first shown
	  // the redraw is skipped.
	  BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
	  if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			   "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	  String fromUri =
			  intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
	  // A missing or empty URI cannot be matched to a track, so the broadcast is dropped.
	  if ((fromUri != null) && (fromUri.length() > 0)) {
		int track = -1;
		if (podcast.playlist != null) {
			// The value stays -1 when there is no playlist or the URI is not in it, and in both
			// cases nothing is played.
			track = podcast.playlist.indexOfUri(fromUri);
		}
		if (track != -1) {
			// AUTOPLAY defaults to false, so a plain download only refreshes the cache and does
			// not start playback.
			boolean autoplay =
				intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY",
						false);
			if (autoplay) {
				// A bound service is first given this playlist and reset, so the PLAY intent's
				// TRACK_INDEX is read against this list.
				if (podcast.audioService != null) {
					podcast.audioService.setPlaylist(podcast.playlist);
					podcast.audioService.resetPlayer();
					podcast.audioService.setUserInitiated(true);
				}
		        Intent serviceIntent =
		        		new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY",
		        		           null, podcast,
		        		           AudioService.class);
		        serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", track);
		        serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
		        // startAudioService binds only when neither connected nor binding, so audioService
		        // gets set even if playback began unbound.
		        podcast.startService(serviceIntent);
				podcast.startAudioService();
			}
		}
	  }
	} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
	  String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
	  if ((fromUri != null) && (fromUri.length() > 0)) {
		// The toast appears only when the deleted URI belongs to the playlist on screen.
		if ((podcast.playlist != null) && (podcast.playlist.indexOfUri(fromUri) != -1)) {
			Toast.makeText(podcast, R.string.downloaded_file_deleted,
					Toast.LENGTH_LONG).show();
		}
	  }
	} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
		String filename =
				intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
		if (filename != null) {
			// Only a load of the cache file that CacheServiceConnection switches to starts the
			// cleanup task and redraws the list.
			if (filename.equals("Podcast23704_cache.dat")) {
				// The new task replaces any earlier reference; onStop cancels whatever task is
				// stored here.
				podcast.cacheLoadTask = new CacheCleanupTask(podcast);
				if (podcast.cacheLoadTask != null) {
					podcast.cacheLoadTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
		// Nothing to do.
	} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
		String errorMessage =
			intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
		// Empty or missing messages are dropped rather than shown as a blank toast.
		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
		}
	}
  }
}
