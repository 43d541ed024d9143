/*
 * Turns the audio cache service's broadcasts into actions on the activity it was built with. A
 * status change refreshes the list, and a finished or already-cached download that carries the
 * autoplay flag starts that track in the player service. A deletion or an error shows a toast, and
 * a load of this podcast's cache file starts a CacheLoadTask. The activity registers it in onStart
 * for these seven actions and unregisters it in onStop, so it runs only while the activity is
 * started.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23698.CacheLoadTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

// audio cache broadcast receiver
public class Podcast23698$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast23698 activity;

	public Podcast23698$AudioCacheServiceReceiver(Podcast23698 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast23698 activity = this.activity;
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// refresh the UI
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED"
				.equals(action)
				|| "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE"
						.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				// Stays -1 when there is no playlist or the uri is not in it; the download is then
				// not played even with autoplay set.
				int index = -1;

				if (activity.playlist != null)
					index = activity.playlist.indexOfUri(fromUri);

				if (index != -1) {
					if (intent.getBooleanExtra(
							"com.mivorio.dev628627.app632119.extra.AUTOPLAY", false)) {
						// The service gets this list and a reset player before the PLAY intent is
						// sent, so TRACK_INDEX points into this playlist and not into whatever the
						// service held before.
						if (activity.audioService != null) {
							activity.audioService
									.setPlaylist(activity.playlist);
							activity.audioService.resetPlayer();
							activity.audioService.setUserInitiated(true);
						}
						Intent intent2 = new Intent(
								"com.mivorio.dev628627.app632119.audio.action.PLAY",
								null,
								activity,
								AudioService.class);
						intent2.putExtra(
								"com.mivorio.dev628627.app632119.extra.TRACK_INDEX",
								index);
						intent2.putExtra(
								"com.mivorio.dev628627.app632119.extra.PLAYER_TYPE",
								2);
						activity.startService(intent2);

						// Binds the player service only if it is neither bound nor binding; the
						// startService call above does not wait for that binding.
						activity.startAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {

				int index = -1;

				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
					// toast the file being deleted
					if (index != -1) {
						Toast.makeText(
								activity,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED"
				.equals(action)) {
			String fileName = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			if (fileName != null
					&& fileName
							.equals("Podcast23698_cache.dat")) {
				// This file name matches the one CacheConnection passes to switchCache, so only
				// this podcast's cache starts a status refresh; LOADED broadcasts for other files
				// are ignored.
				activity.cacheLoadTask = new CacheLoadTask(
						activity);
				if (activity.cacheLoadTask != null)
					activity.cacheLoadTask.execute();
				// refresh the UI
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED"
				.equals(action)) {
			// nothing to do
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR"
				.equals(action)) {
			String errorMessage = intent
					.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
			// A null or empty message shows nothing.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage,
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
