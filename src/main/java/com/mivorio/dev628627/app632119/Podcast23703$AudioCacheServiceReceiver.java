/*
 * Reacts to the cache service's broadcasts for the Podcast23703 activity it was built with. A
 * status change redraws the list, and a finished or already cached download can start playback. A
 * deletion or an error shows a toast, and loading this podcast's cache file starts a
 * CacheLoadTask. Downloads and deletions count only when their FROM_URI extra matches a track in
 * the activity's current playlist; any other URI is ignored.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23703.CacheLoadTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast23703$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose playlist, services and list adapter the broadcasts read or change; its
	 * onStart registers the receiver and its onStop removes it.
	 */
	final Podcast23703 podcast;

	public Podcast23703$AudioCacheServiceReceiver(Podcast23703 podcast) {
		super();
		this.podcast = podcast;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A status change only needs the rows redrawn so they show the new state; no adapter yet
		// means nothing to redraw.
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) 
				|| "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			// An absent or empty URI can't be matched to a track, so nothing happens.
			if (fromUri != null && fromUri.length() > 0) {
				int trackIndex = -1;
				if (podcast.playlist != null) {
					trackIndex = podcast.playlist.indexOfUri(fromUri);
				}
				// -1 means the URI is not in the playlist, or no playlist is loaded yet.
				if (trackIndex != -1) {
					// Only a broadcast carrying AUTOPLAY true starts playback; when the extra is
					// missing it reads as false and only the list status changed.
					boolean autoPlay = intent.getBooleanExtra(
							"com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
					if (autoPlay) {
						// A bound service first gets this playlist and a reset player, so the
						// TRACK_INDEX below points into the list it was matched against.
						if (podcast.audioService != null) {
							podcast.audioService.setPlaylist(podcast.playlist);
							podcast.audioService.resetPlayer();
							AudioService service = podcast.audioService;
							service.setUserInitiated(true);
						}
						// The PLAY intent is sent even while the service is unbound;
						// startAudioService then binds it unless a binding already exists or is
						// under way.
						Intent service = new Intent(
								"com.mivorio.dev628627.app632119.audio.action.PLAY", null, podcast,
								AudioService.class);
						service.putExtra(
								"com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
								trackIndex);
						service.putExtra(
								"com.mivorio.dev628627.app632119.extra.PLAYER_TYPE",
								2);
						podcast.startService(service);
						podcast.startAudioService();
					}
				}
			}

		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null
					&& fromUri.length() > 0) {
				int trackIndex = -1;
				if (podcast.playlist != null) {
					trackIndex = podcast.playlist.indexOfUri(fromUri);
				}
				if (trackIndex != -1) {
					Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// Only a LOADED broadcast for this podcast's own cache file, the one its cache
			// connection switches to, refreshes the statuses; other files are ignored.
			if (fileName != null
					&& fileName.equals("Podcast23703_cache.dat")) {
				// A new task each time, since an AsyncTask can be executed only once; the activity
				// keeps it so that onStop can cancel it.
				podcast.cacheLoadTask = new CacheLoadTask(podcast);
				if (podcast.cacheLoadTask != null) {
					podcast.cacheLoadTask.execute();
				}
				BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
			// The text comes from the service; a missing or empty message shows nothing.
			String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
			if (message != null
					&& message.length() > 0) {
				Toast.makeText(podcast, message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
