/*
 * Receives broadcasts from the audio cache service and applies the ones about the shown track to
 * the episode screen. Every action except LOADED is acted on only when its URI extra equals the
 * screen's current URI, so news about other episodes is dropped. LOADED is matched on the cache
 * file name instead. Results flow back through the screen's package-level fields and methods:
 * status text, menu visibility, the download bar and, when a download finishes with autoplay, a
 * play request to the audio service. The screen registers this receiver in onStart and unregisters
 * it in onStop, and the receiver reads the screen's fields at the moment each broadcast arrives.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23699_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Screen that every branch reads and updates. It is set once, in the constructor.
	 */
	final Podcast23699_Episode episode;

	public Podcast23699_Episode$AudioCacheServiceReceiver(Podcast23699_Episode xEpisode) {
		episode = xEpisode;
	}

		@Override
		public void onReceive(Context xContext, Intent xIntent) {
			String xAction = xIntent.getAction();

			// LOADED names a cache file rather than a track. Only the file this screen switches to
			// counts, and then only the menu items need refreshing.
			if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(xAction)) {
				String xFilename = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
				if (xFilename != null && xFilename.equals("Podcast23699_cache.dat")) {
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				// getCurrentUri yields an empty string when no valid track is shown. The length
				// check keeps an empty extra from being treated as a match in that case.
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(xAction)
					|| "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(xAction)) {
				// A finished download and a file that was already cached end the same way. The bar
				// is hidden, the menu is refreshed, and the track is either played or marked
				// downloaded.
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					if (episode.downloadProgress == null) {
						// The download bar is looked up once and kept in the screen's field. If
						// the layout has no such view, the field stays null and the hide below is
						// skipped.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateMenuItems();
					// AUTOPLAY defaults to false, so a broadcast without the extra only marks the
					// track as downloaded.
					boolean xAutoPlay = xIntent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
					if (xAutoPlay) {
						Intent xIntent2 = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
						episode.setStatus(CacheStatus.PLAYING);
						if (xFromUri != null) {
							if (episode.audioCache != null && episode.playlist != null) {
								// -1 marks that no player position is known. In that case only the
								// status is written to the cache. The cache update also needs a
								// playlist, so with none the on-screen status changes but the
								// cache does not.
								int xPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
								if (xPosition != -1) {
									episode.audioCache.putStatusWithInt(xFromUri, xPosition, CacheStatus.PLAYING);
								} else {
									episode.audioCache.putStatus(xFromUri, CacheStatus.PLAYING);
								}
							}
						}
						// Player type 2 is the value this screen puts in each of its play intents,
						// and the one the audio-state receiver accepts.
						xIntent2.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.trackIndex);
						xIntent2.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);
						// Starts the player and binds to it if it is not already bound. If it is
						// bound, the seek bar is refreshed instead.
						episode.startAudioService(xIntent2);
					} else {
						episode.setStatus(CacheStatus.DOWNLOADED);
						if (xFromUri != null) {
							if (episode.audioCache != null && episode.playlist != null) {
								int xPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;
								if (xPosition != -1) {
									episode.audioCache.putStatusWithInt(xFromUri, xPosition, CacheStatus.DOWNLOADED);
								} else {
									episode.audioCache.putStatus(xFromUri, CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					episode.setStatusText(xContext.getString(R.string.status_deleted));
					if (episode.uiHandler != null) {
						// After 4500 ms the "deleted" text is replaced by whatever status the
						// cache then reports. Nothing is reset if the screen has no handler.
						episode.uiHandler.postDelayed(new StatusResetTask(), 4500);
					}
					Toast.makeText(episode, xContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					episode.setStatus(CacheStatus.CANCELLED);
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(xAction)) {
				String xFromUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
				if (xFromUri != null && xFromUri.length() > 0 && xFromUri.equals(episode.getCurrentUri())) {
					String xErrorMessage = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
					// A missing or empty message falls back to the generic ERROR label.
					if (xErrorMessage != null && xErrorMessage.length() > 0) {
						episode.setStatusText(xContext.getString(R.string.error_message, xErrorMessage));
					} else {
						episode.setStatus(CacheStatus.ERROR);
					}
					episode.updateMenuItems();
				}
			} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(xAction)) {
				String xFileUri = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
				// STATUS_CHANGE carries its URI in the FILE extra, not FROM_URI.
				if (xFileUri != null && xFileUri.length() > 0 && xFileUri.equals(episode.getCurrentUri())) {
					String xNewStatus = xIntent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
					if (xNewStatus != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// CacheStatus constant, and that exception would leave onReceive.
						CacheStatus xStatus = CacheStatus.valueOf(xNewStatus);
						episode.setStatus(xStatus);
						episode.updateMenuItems();
					}
				}
			}
		}

	/**
	 * The current URI is read when the task runs, not when it is posted. If the user moves to
	 * another track within the delay, the new track's status is shown.
	 */
	private class StatusResetTask implements Runnable {

		@Override
		public void run() {
			episode.refreshStatus(episode.getCurrentUri());
		}
	}

}
