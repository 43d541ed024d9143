/*
 * Reacts to audio cache broadcasts for the episode screen it was built with, so that screen's
 * status line, download progress bar and download menu follow the cache. Every branch except the
 * cache-loaded one first checks that the broadcast's URI or file extra equals the shown track's
 * URI, and drops events for other tracks. A finished download, or one already cached, hides the
 * progress bar. It then either asks the audio service to play the track, when the autoplay flag is
 * set, or marks it downloaded. Both paths store that status in the cache under the track URI.
 */
package com.mivorio.dev628627.app632119;

import com.mivorio.dev628627.app632119.Podcast23703_Episode.ClearStatusRunnable;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast23703_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose views and package-visible fields each branch reads and updates; set once in
	 * the constructor.
	 */
	final Podcast23703_Episode episode;

	public Podcast23703_Episode$AudioCacheServiceReceiver(Podcast23703_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only a load of this screen's own cache file refreshes the menu: the same file name that
		// onStop saves and the cache connection switches to.
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			if (filename != null && filename.equals("Podcast23703_cache.dat")) {
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			// The length check matters because getCurrentFile returns an empty string when no
			// valid track is shown, so an empty extra would otherwise match.
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				// The progress bar is looked up once and kept in the screen's field. The layout
				// may lack it, so both the lookup and the use guard against null.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}

				episode.updateDownloadMenu();

				// The autoplay extra defaults to false. The activity's download-and-play fallback
				// intent sets it to true; without it the track is only marked downloaded.
				if (intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false)) {
					Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

					episode.setStatusText(CacheStatus.PLAYING);
					// The status goes under the track URI. When the bound service reports a
					// position other than -1, that position is passed along with the status. With
					// no service bound, pos stays -1 and only the status is written.
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int pos = -1;
						if (episode.audioService != null) {
							pos = episode.audioService.getPosition();
						}
						if (pos != -1) {
							episode.audioCache.putStatusWithInt(fromUri, pos, CacheStatus.PLAYING);
						} else {
							episode.audioCache.putStatus(fromUri, CacheStatus.PLAYING);
						}
					}

					// These are the same track index and player type extras that playWithMode
					// sends. The state receiver reacts only to broadcasts whose player type is 2.
					playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

					// startAudioService also binds the service on first use, so this screen starts
					// getting state broadcasts.
					episode.startAudioService(playIntent);
				} else {
					episode.setStatusText(CacheStatus.DOWNLOADED);
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int pos = -1;
						if (episode.audioService != null) {
							pos = episode.audioService.getPosition();
						}
						if (pos != -1) {
							episode.audioCache.putStatusWithInt(fromUri, pos, CacheStatus.DOWNLOADED);
						} else {
							episode.audioCache.putStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				// The deleted notice is temporary. After 4.5 seconds ClearStatusRunnable, which
				// reaches the screen through this receiver's episode field, replaces it with the
				// playing or paused state or the cached status.
				episode.setStatusMessage(context.getString(R.string.status_deleted));

				/* Dispatch this to the message Handler of the activity. */
				if (episode.handler != null) {
					/* Supply the activity with a Runnable object to handle this. */
					episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
				}

				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fromUri != null && fromUri.length() > 0) && fromUri.equals(episode.getCurrentFile())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				// A non-empty error text from the sender is shown through the error_message
				// format. A missing or empty one falls back to the generic ERROR label.
				String message = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					episode.setStatusMessage(context.getString(R.string.error_message, message));
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				episode.updateDownloadMenu();
			}
		} else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String filename = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if ((filename != null && filename.length() > 0) && filename.equals(episode.getCurrentFile())) {
				String statusString = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
				if (statusString != null) {
					// valueOf needs the extra to be the exact name of a CacheStatus constant; any
					// other text throws IllegalArgumentException out of onReceive.
					CacheStatus status = CacheStatus.valueOf(statusString);
					episode.setStatusText(status);
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
