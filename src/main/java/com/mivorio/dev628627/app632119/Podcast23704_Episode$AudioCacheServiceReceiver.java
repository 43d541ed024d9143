/*
 * Relays broadcasts from the audio cache service to the episode screen it was built with,
 * refreshing that screen's download menu items, status line and download progress bar. Every
 * branch except LOADED acts only when the broadcast names the episode's current file, so events
 * for other episodes are ignored. A finished or already-cached download that carries the AUTOPLAY
 * extra restarts playback through the episode's startPlayer path. Without AUTOPLAY, the DOWNLOADED
 * status is stored in the cache service instead.
 */
package com.mivorio.dev628627.app632119;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Our receiver for the audio caching service, through which we receive appropriate broadcasts
 */
public class Podcast23704_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	// need access to the parent
	final Podcast23704_Episode episode;
	/**
	* Initialize our receiver
	* 
	* @param episode parent activity
	*/
	public Podcast23704_Episode$AudioCacheServiceReceiver(Podcast23704_Episode episode)
	{
		super();
		this.episode = episode;
	}
	
	/**
	 * Actions are compared by string equality in a single if/else chain, so each broadcast takes
	 * at most one branch. An unknown or null action does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILENAME");
			// LOADED is matched on the cache file name, not on a URL. It reacts to any load of the
			// file that onStop saves under this same name.
			if ((fileName != null) && fileName.equals("Podcast23704_cache.dat"))
			{
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADING".equals(action))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			// A null or empty URL never matches. This matters because getCurrentFileUrl returns an
			// empty string when no valid track is loaded.
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.mivorio.dev628627.app632119.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				// The progress bar is hidden before the menu refresh, so the cancel entry and the
				// bar go away together.
				Podcast23704_Episode.hideDownloadProgress(episode);
				episode.updateDownloadMenuItems();

				// If we downloaded AND played the file, restart playback if necessary
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev628627.app632119.extra.AUTOPLAY", false);
				// The extra defaults to false, so a sender that omits AUTOPLAY gets the
				// stored-DOWNLOADED path.
				if (autoplay)
				{
					Intent playIntent = new Intent("com.mivorio.dev628627.app632119.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
					// PLAYING is shown and saved before the play intent is sent, together with the
					// player position if the audio service is bound.
					Podcast23704_Episode.showCacheStatus(episode, CacheStatus.PLAYING);
					Podcast23704_Episode.saveCacheStatus(episode, fileUrl, CacheStatus.PLAYING);

					// currentTrack is the track on screen, and it matches fileUrl because of the
					// URL check above.
					playIntent.putExtra("com.mivorio.dev628627.app632119.extra.TRACK_INDEX", episode.currentTrack);
					playIntent.putExtra("com.mivorio.dev628627.app632119.extra.PLAYER_TYPE", 2);

					Podcast23704_Episode.startPlayer(episode, playIntent);
				}
				else
				{
					Podcast23704_Episode.showCacheStatus(episode, CacheStatus.DOWNLOADED);
					// store the downloaded status, along with our play position if we have one
					Podcast23704_Episode.saveCacheStatus(episode, fileUrl, CacheStatus.DOWNLOADED);
				}
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.DELETED".equals(action))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null)
				{
					// The runnable gets this receiver and runs 4500 ms later on the episode's
					// handler. The toast below is shown at once.
					episode.handler.postDelayed(new ReceiverStateRunnable(this), 4500L);
				}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.CANCELLED".equals(action))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				Podcast23704_Episode.showCacheStatus(episode, CacheStatus.CANCELLED);
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.ERROR".equals(action))
		{
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FROM_URI");
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				String errMsg = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.ERROR_MESSAGE");
				if ((errMsg != null) && (errMsg.length() > 0))
				{
					// A non-empty service message is shown through the error_message format.
					// Otherwise the generic ERROR label from CacheStatus is shown.
					episode.setStatusText(context.getString(R.string.error_message, errMsg));
				}
				else
				{
					Podcast23704_Episode.showCacheStatus(episode, CacheStatus.ERROR);
				}
				episode.updateDownloadMenuItems();
			}
		}
		else if ("com.mivorio.dev628627.app632119.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// Unlike the other branches, the URL arrives in the FILE extra rather than FROM_URI.
			String fileUrl = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.FILE");
			if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(episode.getCurrentFileUrl()))
			{
				String statusText = intent.getStringExtra("com.mivorio.dev628627.app632119.extra.STATUS");
				if (statusText != null)
				{
					// Enum.valueOf throws IllegalArgumentException for any text that is not
					// exactly a CacheStatus constant name, so the sender must send the name
					// unchanged.
					CacheStatus cacheStatus = CacheStatus.valueOf(statusText);
					Podcast23704_Episode.showCacheStatus(episode, cacheStatus);
					episode.updateDownloadMenuItems();
				}
			}
		}
	}
}
