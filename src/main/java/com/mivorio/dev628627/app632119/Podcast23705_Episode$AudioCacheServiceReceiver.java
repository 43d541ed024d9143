/*
 * Reacts to broadcasts from the audio cache service by updating the episode activity it was built
 * with. Apart from LOADED, each branch first compares a URI extra with the episode's current track
 * URL, so events about other tracks are ignored. A match refreshes the status text and download
 * menu through the episode's package-private fields and methods. A finished or already-cached
 * download hides the progress bar and, when AUTOPLAY is set, records PLAYING and starts the audio
 * service; otherwise it records DOWNLOADED. The activity creates and registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23705_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{

	/**
	 * Activity whose views, cache and playback fields every branch reads or updates; the receiver
	 * keeps no state of its own.
	 */
	final Podcast23705_Episode episode;

	public Podcast23705_Episode$AudioCacheServiceReceiver(Podcast23705_Episode episode2)
	{
		super();
		episode = episode2;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// LOADED is matched by cache file name, not by track URI, so any LOADED broadcast naming
		// Podcast23705_cache.dat refreshes the menu for whichever track is shown.
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			if (filename != null && filename.equals("Podcast23705_cache.dat")) {
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			// A missing or empty URI never matches. This also keeps a broadcast from matching the
			// "" that getCurrentUrl returns when there is no playlist or the index is invalid.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				// The progress bar is looked up lazily and stored on the episode, because this
				// broadcast can arrive before any progress broadcast has found it; a layout
				// without the view leaves it null and hiding is skipped.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateDownloadMenu();
				// AUTOPLAY defaults to false, so a broadcast without the extra only marks the
				// track DOWNLOADED.
				boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent pi = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.setStatus(CacheStatus.PLAYING);
					// The cache write needs a bound cache and a playlist. The service position is
					// stored with the status when a service is bound, e.g. 61000 gives
					// putStatusWithInt(uri, 61000, PLAYING); with no service the value stays -1
					// and only the status is stored.
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.audioCache.putStatusWithInt(fromUri, progress, CacheStatus.PLAYING);
						} else {
							episode.audioCache.putStatus(fromUri, CacheStatus.PLAYING);
						}
					}
					// The play intent names the track by the episode's trackIndex and player type
					// 2, the same type AudioServiceReceiver accepts for state changes.
					pi.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.trackIndex);
					pi.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					episode.startAudioService(pi);
				} else {
					episode.setStatus(CacheStatus.DOWNLOADED);
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.audioCache.putStatusWithInt(fromUri, progress, CacheStatus.DOWNLOADED);
						} else {
							episode.audioCache.putStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				// The deleted message is shown at once, and a CacheStateRunnable built from this
				// receiver runs on the activity's handler 4500 ms later.
				episode.setStatusText(context.getString(R.string.status_deleted));

				if (episode.handler != null) {
					episode.handler.postDelayed(new CacheStateRunnable(this), 4500);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				episode.setStatus(CacheStatus.CANCELLED);
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUrl())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				// A non-empty message from the service is put into the error_message format
				// string; without one the generic ERROR label is shown.
				if (errorMessage != null && errorMessage.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else {
					episode.setStatus(CacheStatus.ERROR);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if (file != null && file.length() > 0 && file.equals(episode.getCurrentUrl())) {
				String statusString = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
				if (statusString != null) {
					// valueOf needs the STATUS extra to be the exact name of a CacheStatus
					// constant; any other text throws IllegalArgumentException out of onReceive.
					CacheStatus status = CacheStatus.valueOf(statusString);
					episode.setStatus(status);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
