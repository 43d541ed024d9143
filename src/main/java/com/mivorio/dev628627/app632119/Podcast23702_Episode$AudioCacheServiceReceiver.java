/*
 * Turns audio-cache broadcasts into updates on the episode screen held in activity. Most branches
 * act only when the broadcast's file or URI equals the shown track's (activity.getCurrentFile()),
 * so events for other tracks are ignored. The loaded-cache event is matched by cache file name
 * instead. A finished download with autoplay starts AudioService and records PLAYING. A deletion
 * shows a notice that ClearStatusRunnable replaces later through the activity's handler.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23702_Episode.ClearStatusRunnable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast23702_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen every branch updates; set once in the constructor and read by
	 * ClearStatusRunnable.
	 */
	final Podcast23702_Episode activity;
	
	
	public Podcast23702_Episode$AudioCacheServiceReceiver(
			Podcast23702_Episode activity) {
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
			String fromFile = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// Only the cache file this screen switches to and saves counts, so loads of another
			// cache file leave the menus alone.
			if (fromFile != null && fromFile.equals("Podcast23702_cache.dat")) {
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			// getCurrentFile() returns "" when no valid track is shown; the length check keeps an
			// empty URI from matching that.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// Both a fresh download and a file already in the cache end the download here, so the
			// progress bar is hidden in either case.
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				activity.hideDownloadProgress();
				activity.updateDownloadMenus();
				
				
				// AUTOPLAY defaults to false, so a broadcast without it only marks the track
				// DOWNLOADED.
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				if (autoplay) {
					Intent serviceIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
					
					// The status is shown and stored before the service is started, so the screen
					// reads PLAYING at once; updateCacheStatus also stores the service's current
					// position when it is bound.
					activity.setPlaybackStatus(CacheStatus.PLAYING);
					activity.updateCacheStatus(fromUri, CacheStatus.PLAYING);
					
					serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", activity.trackIndex);
					serviceIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
					activity.startAudioService(serviceIntent);
				}
				else {
					activity.setPlaybackStatus(CacheStatus.DOWNLOADED);
					activity.updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				activity.setStatusText(context.getString(R.string.status_deleted));
				
				// After 4500 ms (4.5 s) ClearStatusRunnable replaces the "deleted" notice with the
				// track's live status and refreshes the download menus.
				if (activity.handler != null) {
					activity.handler.postDelayed(
							new ClearStatusRunnable(this),
							4500L);
				}
				Toast.makeText(this.activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				activity.setPlaybackStatus(CacheStatus.CANCELLED);
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				// A non-empty message is shown inside the error text; otherwise the generic ERROR
				// label is used.
				if (errorMessage != null && errorMessage.length() > 0)				
					activity.setStatusText(context.getString(R.string.error_message, errorMessage));
				else
					activity.setPlaybackStatus(CacheStatus.ERROR);
				activity.updateDownloadMenus();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String file = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if (file != null && file.length() > 0 &&
					file.equals(activity.getCurrentFile())) {
				String status = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
				if (status != null) {
					// CacheStatus.valueOf throws IllegalArgumentException unless STATUS names a
					// CacheStatus constant exactly.
					CacheStatus cacheStatus = CacheStatus.valueOf(status);
					activity.setPlaybackStatus(cacheStatus);
					activity.updateDownloadMenus();
				}
			}
		}
	}
}
